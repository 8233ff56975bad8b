/*
 * Maps sys_role rows; the code serves as the Shiro role name and as UserMode's lookup key.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_role")
public class Sys_role {
	@Name
	private String id;
	private String code;
	private String name;
}
