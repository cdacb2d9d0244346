/*
 * Obtains and keeps this application's tokens from an identity-provider (idp) server and turns
 * tokens into Identity objects. init builds the shared HTTP client and fetches the app's site,
 * biz, name and rbac server address from the idp. It then builds the local-key and rbac clients.
 * getGlobalToken and getLocalToken go through refreshAsNeeded, which calls auth, refresh and
 * translateToLocalToken as expiry nears, all under this object's lock. Requests to the idp are
 * signed with an HMAC over alphabetically ordered parameters, and identities looked up by id are
 * cached.
 */
package cn.com.pc.aaa;

import cn.com.pc.aaa.model.From;
import cn.com.pc.aaa.model.Identity;
import cn.com.pc.rbac.client.RbacService;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * global aaa client
 *
 */
public class AaaClient {

	//site, biz, name
	From from;
	//app key
	String appKey;
	//app secret
	String appSecret;
	//idp server(including protocol)(called by aaa client)
	String idpServer;
	//gateway service(including protocol)(called by aaa client)
	String gatewayServer;
	//rbac service
	String rbacServer;
	//disable rbac service
	boolean disableRbac;

	//key client for verifying local token
	LocalKeyClient localKeyClient;
	/**
	 * Built by init only when config supplied an rbac server and rbac is not disabled; otherwise
	 * getRbacService returns null.
	 */
	RbacClient rbacClient;
	
	/**
	 * Shared with LocalKeyClient and RbacClient; it is null until init runs, so this object's
	 * requests need init first.
	 */
	private OkHttpClient httpClient;

	//token and expired millis
	private String globalToken;
	/**
	 * Expiry times are epoch milliseconds and start at 0, so the first token request always runs a
	 * full auth.
	 */
	private long expOfGlobalToken;
	private String refreshToken;
	private long expOfRefreshToken;

	/**
	 * Gateway token derived from globalToken; null when the last translation failed or returned no
	 * header.
	 */
	private String localToken;
	
	//http proxy
	private String proxyHost;
	/**
	 * A proxy is used only when this is positive and proxyHost is also set.
	 */
	private int proxyPort;
	
	/**
	 * Identities by id, at most 10,000 entries, each dropped 180 days after it was written.
	 */
	Cache<Long, Identity> identityCache = Caffeine.newBuilder().maximumSize(10_000)
			.expireAfterWrite(6 * 30, TimeUnit.DAYS).build();

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	
	public void setIdpServer(String idpServer) {
		this.idpServer = idpServer;
	}

	public void setGatewayServer(String gatewayServer) {
		this.gatewayServer = gatewayServer;
	}

	public void setDisableRbac(boolean disableRbac) {
		this.disableRbac = disableRbac;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * getConfig() must run before the rbac client is built, because it sets rbacServer and from,
	 * which RbacClient reads in its constructor. If the config fetch throws, or with no idp server,
	 * rbacServer stays null, so no rbac client is built; the local key client is still built.
	 */
	public void init() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		if(proxyPort > 0 && proxyHost != null) {
			builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
		}
		httpClient = builder.build();

		// A config failure only prints its stack trace, so init still goes on and from stays null
		// for later getFrom callers.
		if(!isBlank(idpServer)) {
			try {
				getConfig();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		// Without a gateway server no local key client exists, and the local-token methods throw
		// before they would touch it.
		if(!isBlank(gatewayServer)) {
			LocalKeyClient localKeyClient = new LocalKeyClient();
			localKeyClient.setGatewayServer(gatewayServer);
			localKeyClient.setHttpClient(httpClient);
			this.localKeyClient = localKeyClient;
		}
		// disableRbac is read only here, so changing it after init has no effect on an rbac client
		// that already exists.
		if(!isBlank(rbacServer) && !disableRbac) {
			rbacClient = new RbacClient(httpClient, rbacServer, this);
		}
		// Hands this client to Identity through a static setter; it runs last, once the
		// sub-clients exist.
		Identity.setAaaClient(this);
	}

	/**
	 * Shares the object lock with the other token methods, so concurrent callers wait for one
	 * refresh instead of starting several; it may block on calls to the idp and the gateway.
	 */
	public synchronized String getGlobalToken() throws AaaException {
		refreshAsNeeded();
		return globalToken;
	}

	public From getFrom() {
		return  from;
	}

	public RbacService getRbacService() {
		return rbacClient;
	}

	/**
	 * Fails before any network call when no gateway is configured. Translates again when the last
	 * translation failed.
	 */
	public synchronized String getLocalToken() throws AaaException {
		if(isBlank(gatewayServer)) {
			throw new AaaException("standalone mode without gateway server can not get local token.");
		}
		// This may already have translated; the null check below covers a translation whose
		// response had no token header.
		refreshAsNeeded();
		if(localToken == null) {
			translateToLocalToken();
		}
		return localToken;
	}

	public DecodedJWT verifyLocalToken(String token) throws AaaException {
		if(isBlank(gatewayServer)) {
			throw new AaaException("standalone mode without gateway server can not verify local token.");
		}
		return localKeyClient.verify(token);
	}

	/**
	 * Only decodes the token; the signature is not checked. Any decode or claim error comes back
	 * as an AaaException, which must be unchecked since no throws clause names it.
	 */
	public Identity translateGlobalTokenWithoutVerifySign(String xToken) {
		try {
			return toIdentity(JWT.decode(xToken));
		}catch(Exception ex) {
			throw new AaaException("Error occur when translate global token to identity object.", ex);
		}
	}

	public Identity translateLocalTokenToIdentity(String token) throws AaaException {
		if(isBlank(gatewayServer)) {
			throw new AaaException("standalone mode without gateway server can not translate local token to local.");
		}
		try {
			// The local key client checks the signature before any claim is read, and a failed
			// check is wrapped in the same AaaException as a parse error.
			return toIdentity(localKeyClient.verify(token));
		}catch(Exception ex) {
			throw new AaaException("Error occur when translate local token to identity object.", ex);
		}
	}

	/**
	 * Reads a token's claims into an Identity; shared by the local and the global token.
	 */
	Identity toIdentity(DecodedJWT jwt) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// JWT payloads are base64url encoded
		JsonNode root = mapper.readTree(Base64.getUrlDecoder().decode(jwt.getPayload()));
		Identity identity = new Identity();
		// The claims id, name, exp, iat and attrs must all be present; root.get returns null for a
		// missing one and the call on it throws, which callers wrap.
		identity.setId(root.get("id").asLong());
		identity.setName(root.get("name").asText());
		identity.setExp(root.get("exp").asLong());
		identity.setIat(root.get("iat").asLong());
		JsonNode attrs = root.get("attrs");
		Map<String, Object> amap = new HashMap<>();
		// The map is attached before it is filled; each attrs field goes in through putAttribute
		// as text, so a numeric attribute 5 is stored as "5".
		identity.setAttrs(amap);
		if(attrs.size() > 0) {
			Iterator<String> iterator = attrs.fieldNames();
			iterator.forEachRemaining(e -> {
				identity.putAttribute(e, attrs.get(e).asText());
			});
		}
		return identity;
	}

	/**
	 * Called by auth and refresh after a successful response; the expiries arrive here already in
	 * milliseconds.
	 */
	synchronized void updateToken(String tokenA, long expA, String tokenR, long expR) {
		globalToken = tokenA;
		expOfGlobalToken = expA;
		refreshToken = tokenR;
		expOfRefreshToken = expR;
	}
	
	/**
	 * Written by getConfig. RbacClient copies from when it is constructed, so a later update does
	 * not reach an existing rbac client.
	 */
	synchronized void updateConfig(From from, String rbacServer) {
		this.from = from;
		this.rbacServer = rbacServer;
	}

	synchronized String getRefreshToken() {
		return refreshToken;
	}

	synchronized long getExpOfRefreshToken() {
		return expOfRefreshToken;
	}

	synchronized long getExpOfGlobalToken() {
		return expOfGlobalToken;
	}
	
	/**
	 * Sends the current global token as x-token, so it must run after the global token has been
	 * updated. If the header is absent on success, or the request fails, localToken becomes null.
	 */
	void translateToLocalToken() throws AaaException {
		localToken = null;
		Request request = new Request.Builder()
		  .url(gatewayServer + "/gateway/translate-token")
		  .header("User-Agent", "pc-aaa-client v1.0")
		  .header("Content-Type", "application/json")
		  .header("x-token", globalToken)
		  .get()
		  .build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					localToken = response.header("x-local-token");
				}else {
					throw new IOException("Unexpected code " + response.code());
				}
			}
		}catch(IOException ex) {
			throw new AaaException("Error occur when request gateway translate globalToken to localToken", ex);
		}
	}

	/**
	 * Fetches this app's site, biz, name and rbac server address by app key; every one of the four
	 * fields must be in the response body.
	 */
	void getConfig() throws AaaException {
		Request request = new Request.Builder()
		  .url(idpServer + "/config/" + appKey)
		  .header("x-x-token", "idp-config")
		  .get()
		  .build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode root = mapper.readTree(response.body().string());
					String site = root.get("site").asText();
					String biz = root.get("biz").asText();
					String name = root.get("name").asText();
					String rbacServer = root.get("rbacServer").asText();
					updateConfig(
							new From(site, biz, name),
							rbacServer
					);
				}else {
					// AaaException is unchecked, so it skips the IOException catch below and
					// reaches the caller unwrapped.
					throw new AaaException("Error occur when get config from idp server, response " + response);
				}
			}
		}catch(IOException ex) {
			throw new AaaException("Error occur when get config from idp server.", ex);
		}
	}

	void auth() throws AaaException {
		// The timestamp is in whole seconds, and the same value must go into both the signature
		// and the request body.
		long timestamp = System.currentTimeMillis() / 1000L;

		String sign = signAuth(timestamp);
		Request request = new Request.Builder()
		  .url(idpServer + "/auth/token")
		  .header("User-Agent", "pc-aaa-client v1.0")
		  .header("Content-Type", "application/json")
		  .header("sign", sign)
		  .post(createBody("{\"app\": \"" + appKey + "\", \"timestamp\":" + timestamp + "}"))
		  .build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode root = mapper.readTree(response.body().string());
					String at = root.get("accessToken").asText();
					String rt = root.get("refreshToken").asText();
					long aExp = root.get("accessExp").asLong() ;
					long rExp = root.get("refreshExp").asLong();
					// The idp reports expiries in seconds; for example an accessExp of 1000 is
					// stored as 1000000 ms, the unit refreshAsNeeded compares with
					// currentTimeMillis.
					updateToken(at, aExp * 1000L, rt, rExp * 1000L);
				}else {
					throw new AaaException("Error occur when auth the app tokens from idp server, response " + response);
				}
			}
		}catch(IOException ex) {
			throw new AaaException("Error occur when auth the app tokens from idp server.", ex);
		}
	}

	RequestBody createBody(String data) {
		return RequestBody.create(MediaType.parse("application/json"), data);
	}

	/**
	 * Only null and the empty string count as blank; a string of spaces does not.
	 */
	boolean isBlank(String value) {
		if(value == null) {
			return true;
		}
		return "".equals(value);
	}

	void refresh() throws AaaException {
		long timestamp = System.currentTimeMillis() / 1000L;
		String sign = signRefresh(timestamp);
		Request request = new Request.Builder()
		  .url(idpServer + "/auth/refresh")
		  .header("User-Agent", "pc-aaa-client v1.0")
		  .header("Content-Type", "application/json")
		  .header("sign", sign)
		  .post(createBody("{\"app\": \"" + appKey + "\", \"refreshToken\": \"" + refreshToken + "\", \"timestamp\": " + timestamp + "}"))
		  .build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode root = mapper.readTree(response.body().string());
					String at = root.get("accessToken").asText();
					String rt = root.get("refreshToken").asText();
					long aExp = root.get("accessExp").asLong() ;
					long rExp = root.get("refreshExp").asLong();
					updateToken(at, aExp * 1000L, rt, rExp * 1000L);
				}else {
					throw new IOException("Unexpected code " + response);
				}
			}
		}catch(Exception ex) {
			throw new AaaException("Error occur when refresh the app tokens from idp server.", ex);
		}
	}

	/**
	 * The signed string has its keys in alphabetical order, for example
	 * "app=K&host=idp:9999&method=POST&timestamp=100&uri=/auth/token". Host is idpServer with its
	 * scheme removed. The key is appSecret decoded as base64url, and the HMAC-SHA256 result is
	 * base64url-encoded.
	 */
	String signAuth(long timestamp) throws AaaException {
		StringBuilder builder = new StringBuilder();
		// A secret that is not valid base64url makes decode throw IllegalArgumentException here,
		// outside the try, so it is not wrapped in AaaException.
		byte[] key = Base64.getUrlDecoder().decode(appSecret);
		builder.append("app=").append(appKey);
		builder.append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3));
		builder.append("&method=").append("POST");
		builder.append("&timestamp=").append(timestamp);
		builder.append("&uri=").append("/auth/token");
		SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
		try {
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
		}catch(Exception ex) {
			throw new AaaException("Error occur when sign auth request.", ex);
		}
	}

	/**
	 * Same scheme as signAuth with id in its alphabetical place, e.g.
	 * "app=K&host=idp:9999&id=7&method=POST&timestamp=100&uri=/identity" for id 7.
	 */
	String signIdentityInfo(long timestamp, Long id) throws AaaException {
		StringBuilder builder = new StringBuilder();
		byte[] key = Base64.getUrlDecoder().decode(appSecret);
		builder.append("app=").append(appKey);
		builder.append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3));
		builder.append("&id=").append(id);
		builder.append("&method=").append("POST");
		builder.append("&timestamp=").append(timestamp);
		builder.append("&uri=").append("/identity");
		SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
		try {
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
		}catch(Exception ex) {
			throw new AaaException("Error occur when sign auth request.", ex);
		}
	}

	/**
	 * With no idp server this returns an identity built from the id alone and makes no request: id
	 * 7 gives name "account-7" and personName "name-7".
	 */
	Identity getIdentityFromIdp(Long id) {
		if(isBlank(idpServer)) {
			Identity mock = new Identity();
			mock.setId(id);
			mock.setName("account-" + id);
			mock.setPersonName("name-" + id);
			return mock;
		}else {
			long timestamp = System.currentTimeMillis() / 1000L;

			String sign = signIdentityInfo(timestamp, id);
			Request request = new Request.Builder()
					.url(idpServer + "/identity")
					.header("User-Agent", "pc-aaa-client v1.0")
					.header("Content-Type", "application/json")
					.header("sign", sign)
					.post(createBody("{\"app\": \"" + appKey + "\", \"id\": " + id + ", \"timestamp\":" + timestamp + "}"))
					.build();

			try {
				try(Response response = httpClient.newCall(request).execute()) {
					if(response.isSuccessful()) {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode root = mapper.readTree(response.body().string());
						// Only name and personName are read from the response; the id comes from
						// the argument.
						String name = root.get("name").asText();
						String personName = root.get("personName").asText();
						Identity identity = new Identity();
						identity.setId(id);
						identity.setName(name);
						identity.setPersonName(personName);
						return identity;
					}else {
						throw new AaaException("Error occur when auth the app tokens from idp server, response " + response);
					}
				}
			}catch(IOException ex) {
				throw new AaaException("Error occur when auth the app tokens from idp server.", ex);
			}
		}
	}

	public Identity getIdentity(Long id) {
		// A mapping function that returns null makes Caffeine return null and store nothing, so
		// this is a plain lookup; a miss loads from the idp and caches what comes back.
		Identity result = identityCache.get(id, key -> null);
		if(result == null) {
			result = getIdentityFromIdp(id);
			if(result != null) {
				identityCache.put(id, result);
			}
		}
		return result;
	}

	/**
	 * Signs the current refreshToken field; in key order it sits between method and timestamp,
	 * e.g. "app=K&host=idp:9999&method=POST&refreshToken=R&timestamp=100&uri=/auth/refresh".
	 */
	String signRefresh(long timestamp) throws AaaException {
		StringBuilder builder = new StringBuilder();
		byte[] key = Base64.getUrlDecoder().decode(appSecret);
		builder.append("app=").append(appKey);
		builder.append("&host=").append(idpServer.substring(idpServer.indexOf("://") + 3));
		builder.append("&method=").append("POST");
		builder.append("&refreshToken=").append(refreshToken);
		builder.append("&timestamp=").append(timestamp);
		builder.append("&uri=").append("/auth/refresh");
		SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
		try {
			Mac mac = Mac.getInstance(secretKey.getAlgorithm());
			mac.init(secretKey);
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(builder.toString().getBytes()));
		}catch(Exception ex) {
			throw new AaaException("Error occur when sign refresh request.", ex);
		}
	}


	/**
	 * Both checks keep a 60-second margin. If the refresh token expires within a minute, a full
	 * auth runs. Otherwise, if the access token does, a refresh runs, falling back to auth when it
	 * fails. For example, with now at 1000000 ms and expOfGlobalToken at 1030000, the gap is 30000
	 * < 60000, so refresh runs. After either, the new token is translated for the gateway when one
	 * is configured.
	 */
	void refreshAsNeeded() throws AaaException{
		if(isBlank(idpServer)) {
			throw new AaaException("without idp server can not get global token and local token for self.");
		}
		long now = System.currentTimeMillis();
		if(getExpOfRefreshToken() - now < 60 * 1000) {
			auth();
			if(!isBlank(gatewayServer)) {
				translateToLocalToken();
			}
		}else if(getExpOfGlobalToken() - now < 60 * 1000) {
			try {
				refresh();
			}catch(Exception ex) {
				ex.printStackTrace(System.err);
				auth();
			}
			if(!isBlank(gatewayServer)) {
				translateToLocalToken();
			}
		}
	}

	/**
	 * Prints the timestamp and the auth and refresh signatures for fixed inputs; it sets fields
	 * directly and makes no network call.
	 */
	public static void main(String[] args) throws Exception {
		AaaClient client = new AaaClient();
		client.appKey = "APP_KEY_PLACEHOLDER";
		client.appSecret = "APP_SECRET_PLACEHOLDER";
		client.idpServer = "http://localhost:9999";
		client.refreshToken = "REFRESH_TOKEN_PLACEHOLDER";
		long tm = 1618494008725L;
		System.out.println(tm);
		System.out.println(client.signAuth(tm));
		System.out.println(client.signRefresh(tm));
	}

}
