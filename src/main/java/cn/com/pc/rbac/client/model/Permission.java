/*
 * Pairs one resource with the operations granted on it.
 */
package cn.com.pc.rbac.client.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Permission {

	private Resource resource;
	private List<Operation> operations;
}
