/*
 * Maps audit rows: one pass-or-refuse decision with its opinion and signature.
 * MemberApplyAuditHandle.save fills in the time and auditor before insert.
 */
package io.v.nutz.modules.models;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Accessors(chain = true)
@Table("audit")
public class Audit {
	/**
	 * A fresh uuid is set before insert.
	 */
	@Name
	@Prev(els = @EL("uuid()"))
	private String id;
	private Boolean auditPass;
	private String auditOpinion;
	/** the auditor's signature picture, base64 */
	private String auditSign;
	private Date auditTime;
	/** the auditor's name */
	private String username;
}
