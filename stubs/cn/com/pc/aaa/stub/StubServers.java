/*
 * Stand-in for the idp, gateway and RBAC servers, which can't be had here; not the real servers.
 * It answers only the calls that AaaClient, LocalKeyClient and RbacClient make, from the request
 * and stubs/data.json. Each of its three ports serves all of the paths.
 */
package cn.com.pc.aaa.stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServers {

	static final String KEY_ID = "gateway-key-1";

	final ObjectMapper mapper = new ObjectMapper();
	final JsonNode data;
	final int rbacPort;
	//signs the global tokens that the idp issues
	final Algorithm idpAlgorithm = Algorithm.HMAC256(UUID.randomUUID().toString());
	//the gateway's one key pair, made at start
	final KeyPair keyPair;
	final Algorithm gatewayAlgorithm;
	//refresh token to the app it was issued to, until it is used
	final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	final List<HttpServer> servers = new ArrayList<>();

	public StubServers(int idpPort, int gatewayPort, int rbacPort) throws Exception {
		data = mapper.readTree(new File("stubs/data.json"));
		this.rbacPort = rbacPort;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		gatewayAlgorithm = Algorithm.RSA256((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
		for(int port : new int[] {idpPort, gatewayPort, rbacPort}) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
	}

	public void stop() {
		servers.forEach(server -> server.stop(0));
	}

	void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object answer;
		try {
			answer = answer(exchange);
		}catch(Refused ex) {
			code = ex.code;
			answer = Map.of("error", ex.getMessage());
		}catch(Exception ex) {
			code = 400;
			answer = Map.of("error", String.valueOf(ex));
		}
		byte[] bytes = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	Object answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if(path.startsWith("/config/")) {
			JsonNode app = app(path.substring("/config/".length()));
			return Map.of("site", app.get("site"), "biz", app.get("biz"), "name", app.get("name"),
					"rbacServer", "http://localhost:" + rbacPort);
		}
		switch(path) {
		case "/auth/token":
			return issue(signed(exchange, path).get("app").asText());
		case "/auth/refresh":
			JsonNode refresh = signed(exchange, path);
			String appKey = refresh.get("app").asText();
			if(!refreshTokens.remove(refresh.get("refreshToken").asText(), appKey)) {
				throw new Refused(401, "refresh token not issued or already replaced");
			}
			return issue(appKey);
		case "/identity":
			JsonNode identity = data.get("identities").get(signed(exchange, path).get("id").asText());
			if(identity == null) {
				throw new Refused(404, "unknown identity");
			}
			return identity;
		case "/gateway/translate-token":
			DecodedJWT global = verified(exchange);
			Map<?, ?> claims = mapper.readValue(Base64.getUrlDecoder().decode(global.getPayload()), Map.class);
			String localToken = JWT.create().withKeyId(KEY_ID).withPayload((Map<String, ?>) claims).sign(gatewayAlgorithm);
			exchange.getResponseHeaders().set("x-local-token", localToken);
			return Map.of();
		case "/gateway/public-keys":
			return Map.of(KEY_ID, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
		case "/api/roles":
		case "/api/permissions":
			verified(exchange);
			String oid = exchange.getRequestHeaders().getFirst("x-oid");
			JsonNode granted = data.get("operators").path(oid).path(path.substring("/api/".length()));
			return granted.isMissingNode() ? List.of() : granted;
		default:
			throw new Refused(404, "no such path " + path);
		}
	}

	JsonNode app(String appKey) {
		JsonNode app = data.get("apps").get(appKey);
		if(app == null) {
			throw new Refused(404, "unknown app " + appKey);
		}
		return app;
	}

	/**
	 * Reads the request body and checks its sign header: the body's fields with host, method and
	 * uri, in alphabetical order, under HMAC-SHA256 keyed with the app's base64url secret.
	 */
	JsonNode signed(HttpExchange exchange, String uri) throws Exception {
		JsonNode request = mapper.readTree(exchange.getRequestBody());
		Map<String, String> fields = new TreeMap<>();
		request.fields().forEachRemaining(e -> fields.put(e.getKey(), e.getValue().asText()));
		fields.put("host", exchange.getRequestHeaders().getFirst("Host"));
		fields.put("method", exchange.getRequestMethod());
		fields.put("uri", uri);
		String signed = fields.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(app(fields.get("app")).get("secret").asText()), "HmacSHA256"));
		if(!Base64.getUrlEncoder().encodeToString(mac.doFinal(signed.getBytes())).equals(exchange.getRequestHeaders().getFirst("sign"))) {
			throw new Refused(401, "wrong sign");
		}
		return request;
	}

	Map<String, Object> issue(String appKey) {
		JsonNode app = app(appKey);
		long now = System.currentTimeMillis() / 1000L;
		String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, appKey);
		String accessToken = JWT.create()
				.withPayload(Map.of("id", app.get("id").asLong(), "name", app.get("name").asText(),
						"attrs", mapper.convertValue(app.get("attrs"), Map.class)))
				.withIssuedAt(Instant.ofEpochSecond(now))
				.withExpiresAt(Instant.ofEpochSecond(now + 3600))
				.sign(idpAlgorithm);
		return Map.of("accessToken", accessToken, "refreshToken", refreshToken,
				"accessExp", now + 3600, "refreshExp", now + 24 * 3600);
	}

	//checks that x-token is a global token that the idp issued and that has not expired
	DecodedJWT verified(HttpExchange exchange) {
		try {
			return JWT.require(idpAlgorithm).build().verify(exchange.getRequestHeaders().getFirst("x-token"));
		}catch(JWTVerificationException ex) {
			throw new Refused(401, "x-token refused: " + ex.getMessage());
		}
	}

	static class Refused extends RuntimeException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	//ports of the idp, gateway and rbac stand-ins, 9999, 8888 and 6666 when not given
	public static void main(String[] args) throws Exception {
		int[] ports = {9999, 8888, 6666};
		for(int i = 0; i < args.length && i < ports.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		new StubServers(ports[0], ports[1], ports[2]);
		System.out.println("idp, gateway and rbac stand-ins listening on " + Arrays.toString(ports));
	}
}
