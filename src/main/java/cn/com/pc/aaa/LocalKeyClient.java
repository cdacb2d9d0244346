/*
 * Verifies a local token's RS256 signature: verify reads the key id from the token's unverified
 * header, calls loadKeys when that id isn't in the map, and then checks the token with the
 * matching public key. gatewayServer and httpClient must be set before the first verify that loads
 * keys, because loadKeys builds its request and call from them. Loaded keys are added to the one
 * map and never removed.
 */
package cn.com.pc.aaa;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Verifies RS256 local tokens with the gateway's public keys. The keys are loaded again when a
 * token names a key id that is not held.
 */
public class LocalKeyClient {

	//gateway service(including protocol)
	String gatewayServer;
	OkHttpClient httpClient;
	//key id to public key
	private final Map<String, RSAPublicKey> keys = new HashMap<>();

	public void setGatewayServer(String gatewayServer) {
		this.gatewayServer = gatewayServer;
	}

	public void setHttpClient(OkHttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public synchronized DecodedJWT verify(String token) throws AaaException {
		try {
			// JWT.decode throws JWTDecodeException, which is a JWTVerificationException, on text
			// that isn't a JWT, so malformed input also comes out as AaaException.
			String kid = JWT.decode(token).getKeyId();
			if(!keys.containsKey(kid)) {
				loadKeys();
			}
			return JWT.require(Algorithm.RSA256(keys.get(kid), null)).build().verify(token);
		}catch(JWTVerificationException | IllegalArgumentException ex) {
			throw new AaaException("Error occur when verify local token.", ex);
		}
	}

	void loadKeys() throws AaaException {
		Request request = new Request.Builder()
		  .url(gatewayServer + "/gateway/public-keys")
		  .header("User-Agent", "pc-aaa-client v1.0")
		  .get()
		  .build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					// The body is a JSON object from key id to a base64 X.509 public key; an id
					// that is already held is overwritten with the new key.
					Map<?, ?> encoded = new ObjectMapper().readValue(response.body().string(), Map.class);
					KeyFactory factory = KeyFactory.getInstance("RSA");
					for(Map.Entry<?, ?> e : encoded.entrySet()) {
						byte[] key = Base64.getDecoder().decode((String) e.getValue());
						keys.put((String) e.getKey(), (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(key)));
					}
				}else {
					// Thrown inside the outer try so the one catch wraps it as AaaException, after
					// the response has been closed.
					throw new IOException("Unexpected code " + response);
				}
			}
		}catch(IOException | GeneralSecurityException ex) {
			throw new AaaException("Error occur when request public keys from gateway.", ex);
		}
	}
}
