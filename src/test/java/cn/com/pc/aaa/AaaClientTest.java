/*
 * Drives AaaClient over real HTTP against one StubServers instance, which is started before all
 * tests on ports 19999, 18888 and 16666 and stopped after them. The client helper sets only the
 * four connection fields, while started also calls init, so tests that need disableRbac or a proxy
 * build with client and call init themselves. The tests share the stub's state, such as its store
 * of unused refresh tokens, but each builds its own clients.
 */
package cn.com.pc.aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.pc.aaa.model.Identity;
import cn.com.pc.aaa.stub.StubServers;
import cn.com.pc.rbac.client.RbacService;
import cn.com.pc.rbac.client.model.Permission;
import cn.com.pc.rbac.client.model.Role;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs each job through AaaClient, as init() joins it, against the stand-ins on the tests' own ports.
 */
class AaaClientTest {

	static final String SECRET = "APP_SECRET_PLACEHOLDER";
	static final String IDP = "http://localhost:19999";
	static final String GATEWAY = "http://localhost:18888";
	static StubServers stub;

	@BeforeAll
	static void start() throws Exception {
		stub = new StubServers(19999, 18888, 16666);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	static AaaClient client(String appKey, String appSecret, String idpServer, String gatewayServer) {
		AaaClient client = new AaaClient();
		client.setAppKey(appKey);
		client.setAppSecret(appSecret);
		client.setIdpServer(idpServer);
		client.setGatewayServer(gatewayServer);
		return client;
	}

	static AaaClient started(String appSecret, String idpServer, String gatewayServer) {
		AaaClient client = client("APP_KEY_PLACEHOLDER", appSecret, idpServer, gatewayServer);
		client.init();
		return client;
	}

	@Test
	void initLoadsTheConfigUnlessTheAppIsUnknownOrRbacDisabled() {
		AaaClient client = started(SECRET, IDP, GATEWAY);
		assertEquals("pconline/news/cms", client.getFrom().getSite() + "/" + client.getFrom().getBiz() + "/" + client.getFrom().getApp());
		assertNotNull(client.getRbacService());

		// An app key missing from the stub's data gets a 404 for its config, yet init completes
		// and leaves from and the rbac service null.
		AaaClient unknown = client("NO_SUCH_APP", SECRET, IDP, GATEWAY);
		unknown.init();
		assertNull(unknown.getFrom());
		assertNull(unknown.getRbacService());
		// The token comes from the working client; verifying it needs the gateway's public keys,
		// not the app config.
		assertEquals(10L, unknown.verifyLocalToken(client.getLocalToken()).getClaim("id").asLong());

		AaaClient disabled = client("APP_KEY_PLACEHOLDER", SECRET, IDP, GATEWAY);
		disabled.setDisableRbac(true);
		disabled.init();
		assertNotNull(disabled.getFrom());
		assertNull(disabled.getRbacService());
	}

	@Test
	void globalTokenIsFetchedOnceAndReadWithoutItsSignature() {
		AaaClient client = started(SECRET, IDP, GATEWAY);
		String token = client.getGlobalToken();
		// The same String instance comes back, so the token is cached rather than fetched again.
		assertSame(token, client.getGlobalToken());
		Identity identity = client.translateGlobalTokenWithoutVerifySign(token);
		assertEquals(10L, identity.getId());
		assertEquals("cms", identity.getName());
		assertEquals(Map.of("kind", "app"), identity.getAttrs());
		assertThrows(AaaException.class, () -> client.translateGlobalTokenWithoutVerifySign("not a token"));

		// A different secret fails the stub's sign check. init still succeeds because the config
		// call isn't signed, so only the token fetch throws.
		assertThrows(AaaException.class, () -> started("d3Jvbmc", IDP, GATEWAY).getGlobalToken());
		assertThrows(AaaException.class, () -> started(SECRET, null, GATEWAY).getGlobalToken());
	}

	@Test
	void accessTokenNearExpiryIsRefreshedAndARefusedRefreshSignsInAgain() {
		AaaClient client = started(SECRET, IDP, GATEWAY);
		String token = client.getGlobalToken();
		String refreshToken = client.getRefreshToken();
		long now = System.currentTimeMillis();
		// An expiry 30 seconds away counts as near, so the next getGlobalToken refreshes. The
		// refresh token changes, and the new expiry, an hour under the stub, lies more than a
		// minute ahead.
		client.updateToken(token, now + 30_000, refreshToken, client.getExpOfRefreshToken());
		client.getGlobalToken();
		assertNotEquals(refreshToken, client.getRefreshToken());
		assertTrue(client.getExpOfGlobalToken() - now > 60_000);
		// the current refresh token is taken, and the idp took the old one, so a refresh went through
		client.refresh();
		// Putting back the refresh token that the stub already consumed makes an explicit refresh
		// get a 401 and throw.
		client.updateToken(token, now + 30_000, refreshToken, client.getExpOfRefreshToken());
		assertThrows(AaaException.class, client::refresh);

		// From that same state, getGlobalToken recovers by signing in again, which yields a new
		// refresh token and a fresh expiry.
		client.getGlobalToken();
		assertNotEquals(refreshToken, client.getRefreshToken());
		assertTrue(client.getExpOfGlobalToken() - now > 60_000);
	}

	@Test
	void localTokenIsVerifiedAndTranslatedAndAChangedOneRefused() {
		AaaClient client = started(SECRET, IDP, GATEWAY);
		String localToken = client.getLocalToken();
		assertEquals(10L, client.verifyLocalToken(localToken).getClaim("id").asLong());
		Identity identity = client.translateLocalTokenToIdentity(localToken);
		assertEquals("cms", identity.getName());
		assertEquals(Map.of("kind", "app"), identity.getAttrs());

		// Rewrites the payload's id from 10 to 11 and re-encodes it as unpadded base64url. Header
		// and signature are kept, so only the signature check can reject it.
		String[] parts = localToken.split("\\.");
		String payload = new String(Base64.getUrlDecoder().decode(parts[1])).replace("\"id\":10", "\"id\":11");
		String changed = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes()) + "." + parts[2];
		assertThrows(AaaException.class, () -> client.verifyLocalToken(changed));

		// Nothing listens on port 1, so the fetch fails; repointing the gateway afterwards lets
		// the next call succeed, so the failure isn't cached.
		AaaClient failedOnce = started(SECRET, IDP, "http://localhost:1");
		assertThrows(AaaException.class, failedOnce::getLocalToken);
		failedOnce.setGatewayServer(GATEWAY);
		assertNotNull(failedOnce.getLocalToken());
	}

	@Test
	void withoutGatewayLocalTokensAreRefused() {
		// With no gateway the global token still works, but fetching, verifying and translating
		// local tokens all throw.
		AaaClient client = started(SECRET, IDP, null);
		String globalToken = client.getGlobalToken();
		assertThrows(AaaException.class, client::getLocalToken);
		assertThrows(AaaException.class, () -> client.verifyLocalToken(globalToken));
		assertThrows(AaaException.class, () -> client.translateLocalTokenToIdentity(globalToken));
	}

	@Test
	void identityComesFromTheIdpThenTheCache() {
		AaaClient client = started(SECRET, IDP, GATEWAY);
		Identity identity = client.getIdentity(3231L);
		assertEquals("zhangsan", identity.getName());
		assertEquals("Zhang San", identity.getPersonName());
		// The second lookup returns the same cached object. Id 999 is absent from the stub's
		// identities, so its 404 becomes AaaException.
		assertSame(identity, client.getIdentity(3231L));
		assertThrows(AaaException.class, () -> client.getIdentity(999L));
		// With neither idp nor gateway set, getIdentity still answers for id 7, with person name
		// name-7.
		assertEquals("name-7", started(SECRET, null, null).getIdentity(7L).getPersonName());
	}

	@Test
	void rolesAndPermissionsComeFromRbacThenTheCache() {
		RbacService rbac = started(SECRET, IDP, GATEWAY).getRbacService();
		List<Role> roles = rbac.listRolesOf(3231L);
		// Comparing roles relies on the equality that Lombok's @Data generates, and the order
		// follows the stub's data for this operator.
		assertEquals(List.of(Role.builder().name("admin").build(), Role.builder().name("editor").build()), roles);
		assertSame(roles, rbac.listRolesOf(3231L));
		List<Permission> permissions = rbac.listPermissionsOfOperator(3231L);
		assertEquals("article", permissions.get(0).getResource().getName());
		assertEquals("write", permissions.get(0).getOperations().get(1).getName());
		assertSame(permissions, rbac.listPermissionsOfOperator(3231L));
	}

	@Test
	void proxyCarriesEveryCall() {
		// The .invalid hosts never resolve, so every call must pass through the proxy at
		// localhost:19999. The stub serves all paths on each port, so that one port answers for
		// idp, gateway and rbac.
		AaaClient client = client("APP_KEY_PLACEHOLDER", SECRET, "http://idp.invalid:19999", "http://gateway.invalid:18888");
		client.setProxyHost("localhost");
		client.setProxyPort(19999);
		client.init();
		assertEquals("cms", client.translateLocalTokenToIdentity(client.getLocalToken()).getName());
		assertEquals("wangwu", client.getIdentity(1003L).getName());
		assertEquals("viewer", client.getRbacService().listRolesOf(1002L).get(0).getName());
	}
}
