/*
 * Maps sys_unit rows: a name, a unit code, a level and a unionid.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_unit")
public class Sys_unit {
	@Name
	private String id;
	private String name;
	private String unitcode;
	private String unionid;
	private Integer unitlevel;
}
