import cn.com.pc.aaa.AaaClient;

/**
 * Sets up a client for the app in stubs/data.json against the stand-ins on their default ports
 * and runs each job; the arguments are operator ids.
 */
public class Example {

	public static void main(String[] args) {
		AaaClient client = new AaaClient();
		client.setAppKey("APP_KEY_PLACEHOLDER");
		client.setAppSecret("APP_SECRET_PLACEHOLDER");
		client.setIdpServer("http://localhost:9999");
		client.setGatewayServer("http://localhost:8888");
		client.init();
		System.out.println("from: " + client.getFrom());
		String globalToken = client.getGlobalToken();
		String localToken = client.getLocalToken();
		System.out.println("global token: " + globalToken);
		System.out.println("local token: " + localToken);
		System.out.println("verified claims: " + client.verifyLocalToken(localToken).getClaims());
		System.out.println("local identity: " + client.translateLocalTokenToIdentity(localToken));
		System.out.println("global identity: " + client.translateGlobalTokenWithoutVerifySign(globalToken));
		for(String arg : args) {
			Long id = Long.valueOf(arg);
			System.out.println("identity " + id + ": " + client.getIdentity(id));
			System.out.println("roles of " + id + ": " + client.getRbacService().listRolesOf(id));
			System.out.println("permissions of " + id + ": " + client.getRbacService().listPermissionsOfOperator(id));
		}
	}
}
