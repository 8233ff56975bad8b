/*
 * Maps member_apply_record rows, which MemberApplyAuditHandle inserts and advances. The @One
 * fields load both audits and the state row from the matching id fields.
 */
package io.v.nutz.member.model;

import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.AuditState;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/** an application to join the union */
@Data
@Accessors(chain = true)
@Table("member_apply_record")
public class MemberApplyRecord {
	/**
	 * A fresh uuid is set before insert.
	 */
	@Name
	@Prev(els = @EL("uuid()"))
	private String id;
	private String userId;
	private String unionId;
	private Date applyTime;
	/**
	 * This moves from 10, to 20 or 15, and then from 20 to 30 or 25.
	 */
	private Integer stateId;
	private String unionAuditId;
	private String schoolAuditId;
	private String signId;
	/** the member status asked for */
	private Integer memberStates;
	private Boolean applyFunMember;
	@One(field = "unionAuditId")
	private Audit unionAudit;
	@One(field = "schoolAuditId")
	private Audit schoolAudit;
	@One(field = "stateId")
	private AuditState auditState;
}
