package io.v.nutz.member.handle;

import static io.v.nutz.member.UserMode.dao;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

/**
 * The steps of an application to join: code = the state each step handles.
 */
public enum MemberApplyAuditHandle {
	/** the application is made, waiting for the union (10) */
	CREATE(0) {
		@Override
		public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
			record.setUserId(ShiroUtil.getUserId()).setUnionId(Vi.getUnionId()).setApplyTime(new Date()).setStateId(UNION.getCode());
			return dao().insert(record);
		}
	},
	/** the union's audit: 20 passed on to the school, or 15 refused */
	UNION(10) {
		@Override
		public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
			record.setUnionAuditId(save(audit).getId()).setStateId(audit.getAuditPass() ? SCHOOL.getCode() : 15);
			dao().update(record);
			return record;
		}
	},
	/** the school's audit: 30 a member, or 25 refused */
	SCHOOL(20) {
		@Override
		public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
			record.setSchoolAuditId(save(audit).getId()).setStateId(audit.getAuditPass() ? 30 : 25);
			dao().update(record);
			if (record.getStateId() == 30) {
				UserMode.addMemberRole(record.getUserId());
				dao().update(Sys_user.class, Chain.make("memberStatus", record.getMemberStates()),
						Cnd.where("id", "=", record.getUserId()));
			}
			return record;
		}
	};

	private final int code;

	MemberApplyAuditHandle(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public abstract MemberApplyRecord next(MemberApplyRecord record, Audit audit);

	/** saves the audit with its time and the logged-in auditor */
	static Audit save(Audit audit) {
		return dao().insert(audit.setAuditTime(new Date()).setUsername((String) ShiroUtil.getPrincipalProperty("username")));
	}
}
