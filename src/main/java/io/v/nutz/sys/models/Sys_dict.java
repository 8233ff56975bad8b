/*
 * Maps sys_dict rows, each with an id, a parent id, a code, a name and an integer location.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_dict")
public class Sys_dict {
	@Name
	private String id;
	private String parentId;
	private String code;
	private String name;
	private Integer location;
}
