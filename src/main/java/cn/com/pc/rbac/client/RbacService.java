/*
 * Contract for looking up an operator's roles and permissions by operator id.
 */
package cn.com.pc.rbac.client;

import cn.com.pc.rbac.client.model.Permission;
import cn.com.pc.rbac.client.model.Role;

import java.util.List;

public interface RbacService {

	List<Role> listRolesOf(Long operatorId);

	List<Permission> listPermissionsOfOperator(Long operatorId);
}
