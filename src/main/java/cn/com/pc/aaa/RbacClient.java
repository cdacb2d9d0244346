/*
 * Looks up an operator's roles and permissions on the rbac server for the app described by an
 * AaaClient. Each request carries the global token from AaaClient.getGlobalToken, which refreshes
 * it as needed. Each request also carries the site, biz and app of the From captured at
 * construction. Answers go into one cache shared by both lookups, keyed by a prefix plus the
 * operator id, and each is kept for five minutes after being written.
 */
package cn.com.pc.aaa;

import cn.com.pc.aaa.model.From;
import cn.com.pc.rbac.client.RbacService;
import cn.com.pc.rbac.client.model.Operation;
import cn.com.pc.rbac.client.model.Permission;
import cn.com.pc.rbac.client.model.Resource;
import cn.com.pc.rbac.client.model.Role;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RbacClient implements RbacService {

	/**
	 * Holds both role and permission lists; the "roles:" and "permissions:" key prefixes keep them
	 * apart, which is what makes the unchecked casts on read hold.
	 */
	Cache<String, List<?>> cache = Caffeine.newBuilder()
			.maximumSize(10_000)
			.expireAfterWrite(5, TimeUnit.MINUTES).build();

	OkHttpClient httpClient;
	String rbacServer;
	From from;
	AaaClient aaaClient;

	public RbacClient(OkHttpClient httpClient, String rbacServer, AaaClient aaaClient) {
		this.httpClient = httpClient;
		this.rbacServer = rbacServer;
		this.aaaClient = aaaClient;
		// from is read once, so AaaClient.getConfig must have run before; otherwise the header
		// calls in each lookup hit a null From.
		this.from = aaaClient.getFrom();

	}

	@Override
	public List<Role> listRolesOf(Long operatorId) {
		String cacheKey = "roles:" + operatorId;
		// Operator 42 uses key "roles:42"; the null-returning function makes this a lookup that
		// stores nothing on a miss.
		List<?> cacheObject = cache.get(cacheKey, e -> null);
		if(cacheObject != null) {
			return (List<Role>) cacheObject;
		}
		Request request = new Request.Builder()
				.url(rbacServer + "/api/roles")
				.header("User-Agent", "pc-aaa-client v1.0")
				.header("Content-Type", "application/json")
				.header("x-token", aaaClient.getGlobalToken())
				.header("x-site", from.getSite())
				.header("x-biz", from.getBiz())
				.header("x-app", from.getApp())
				.header("x-oid", operatorId.toString())
				.get()
				.build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					List<Role> result = new ArrayList<>();
					ObjectMapper mapper = new ObjectMapper();
					JsonNode data = mapper.readTree(response.body().string());
					// A body that is not a JSON array yields an empty list, and that empty list is
					// cached like any other result.
					if(data.isArray()) {
						for(JsonNode node : data) {
							String name = node.get("name").asText();
							result.add(Role.builder()
									.name(name)
									.build());
						}
					}
					cache.put(cacheKey, result);
					return result;
				}else {
					throw new IOException("Unexpected code " + response);
				}
			}
		}catch(IOException ex) {
			throw new AaaException("Error occur when request roles of operator.", ex);
		}
	}

	@Override
	public List<Permission> listPermissionsOfOperator(Long operatorId) {
		String cacheKey = "permissions:" + operatorId;
		// Uses the "permissions:" prefix, so operator 42's roles and permissions are cached under
		// separate keys.
		List<?> cacheObject = cache.get(cacheKey, e -> null);
		if(cacheObject != null) {
			return (List<Permission>) cacheObject;
		}
		Request request = new Request.Builder()
				.url(rbacServer + "/api/permissions")
				.header("User-Agent", "pc-aaa-client v1.0")
				.header("Content-Type", "application/json")
				.header("x-token", aaaClient.getGlobalToken())
				.header("x-site", from.getSite())
				.header("x-biz", from.getBiz())
				.header("x-app", from.getApp())
				.header("x-oid", operatorId.toString())
				.get()
				.build();

		try {
			try(Response response = httpClient.newCall(request).execute()) {
				if(response.isSuccessful()) {
					List<Permission> result = new ArrayList<>();
					ObjectMapper mapper = new ObjectMapper();
					JsonNode data = mapper.readTree(response.body().string());
					if(data.isArray()) {
						for(JsonNode node : data) {
							// Each element must hold a resource with a name and an operations
							// array whose items each have a name.
							JsonNode resourceNode = node.get("resource");
							ArrayNode operationsNode = (ArrayNode)node.get("operations");
							List<Operation> operationList = new ArrayList<>();
							for(JsonNode e : operationsNode) {
								operationList.add(Operation.builder()
										.name(e.get("name").asText())
										.build());
							}
							result.add(Permission.builder()
									.resource(Resource.builder().name(resourceNode.get("name").asText()).build())
									.operations(operationList)
									.build());
						}
					}
					cache.put(cacheKey, result);
					return result;
				}else {
					throw new IOException("Unexpected code " + response);
				}
			}
		}catch(IOException ex) {
			throw new AaaException("Error occur when request public keys from gateway.", ex);
		}
	}

	/**
	 * Uses its own HTTP client and a fixed rbac address instead of those from init, then prints
	 * the roles and permissions found for operator 3231.
	 */
	public static void main(String[] args) {
		String rbacServer = "http://localhost:6666";
		OkHttpClient httpClient = new OkHttpClient();
		AaaClient aaaClient = new AaaClient();
		aaaClient.setAppKey("APP_KEY_PLACEHOLDER");
		aaaClient.setAppSecret("APP_SECRET_PLACEHOLDER");
		aaaClient.setIdpServer("http://localhost:9999");
		aaaClient.init();
		RbacClient rbacClient = new RbacClient(httpClient, rbacServer, aaaClient);
		List<Role> roleList = rbacClient.listRolesOf(3231l);
		for(Role role : roleList) {
			System.out.println(role);
		}

		List<Permission> permissionList = rbacClient.listPermissionsOfOperator(3231l);
		for(Permission permission : permissionList) {
			System.out.println(permission);
		}
	}
}
