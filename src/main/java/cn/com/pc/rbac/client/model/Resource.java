/*
 * Value type naming the resource that a permission covers.
 */
package cn.com.pc.rbac.client.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Resource {

	private String name;
}
