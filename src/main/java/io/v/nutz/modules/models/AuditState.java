/*
 * Maps audit_state rows, giving each stored state id a display name and colour.
 */
package io.v.nutz.modules.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("audit_state")
public class AuditState {
	@Id(auto = false)
	private Integer stateId;
	private String stateName;
	private String stateColor;
}
