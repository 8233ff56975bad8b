/*
 * Maps sys_menu rows. ShiroRealm grants each non-blank permission as a string permission, and Vi
 * finds a menu's icon by its href.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_menu")
public class Sys_menu implements Serializable {
	private static final long serialVersionUID = 1L;
	@Name
	private String id;
	private String name;
	private String href;
	private String icon;
	private String permission;
}
