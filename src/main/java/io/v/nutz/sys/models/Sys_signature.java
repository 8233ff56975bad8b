/*
 * Maps sys_signature rows, each holding one base64 picture. A uuid id is set before insert, and
 * the constructor takes only the data.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@NoArgsConstructor
@Table("sys_signature")
public class Sys_signature {
	@Name
	@Prev(els = @EL("uuid()"))
	private String id;
	/** the signature picture, base64 */
	private String data;

	public Sys_signature(String data) {
		this.data = data;
	}
}
