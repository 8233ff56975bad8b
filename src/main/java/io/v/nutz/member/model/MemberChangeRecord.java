/*
 * Maps member_change_record rows, which MemberChangeAuditHandle creates and advances.
 * MemberService reads them joined with user and state data.
 */
package io.v.nutz.member.model;

import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.AuditState;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/** a change of a member's unit and union */
@Data
@Table("member_change_record")
public class MemberChangeRecord {
	@Name
	@Prev(els = @EL("uuid()"))
	private String id;
	private String userId;
	private Integer recordMode;
	/** a UserChangeType code */
	private Integer type;
	private Integer applyOrigin;
	private Date applyTime;
	/**
	 * This moves from 50, to 60 or 55, and then from 60 to 70 or 65.
	 */
	private Integer stateId;
	/**
	 * The origin ids are copied from the user at creation. At state 70 the current ids are written
	 * onto the user.
	 */
	private String originUnitId;
	private String originUnionId;
	private String currentUnitId;
	private String currentUnionId;
	private String unionAuditId;
	private String schoolAuditId;
	@One(field = "unionAuditId")
	private Audit unionAudit;
	@One(field = "schoolAuditId")
	private Audit schoolAudit;
	@One(field = "stateId")
	private AuditState auditState;
}
