package cn.com.pc.aaa.model;

import cn.com.pc.aaa.AaaClient;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * An identity read from a token's claims or from the idp.
 */
@Data
public class Identity {

	//the client that init() bound
	static AaaClient aaaClient;

	Long id;
	//account name
	String name;
	String personName;
	long exp;
	long iat;
	Map<String, Object> attrs = new HashMap<>();

	public static void setAaaClient(AaaClient aaaClient) {
		Identity.aaaClient = aaaClient;
	}

	public void putAttribute(String key, Object value) {
		attrs.put(key, value);
	}
}
