package io.v.nutz.member.handle;

import static io.v.nutz.member.UserMode.dao;
import static io.v.nutz.member.handle.MemberApplyAuditHandle.save;

import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

/**
 * The steps of a member's change of unit: code = the state each step handles.
 */
public enum MemberChangeAuditHandle {
	/** the record is made from the user's present unit, waiting for the union (50) */
	CREATE(0) {
		@Override
		public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
			if (Strings.isBlank(record.getUserId())) {
				record.setUserId(ShiroUtil.getUserId());
			}
			Sys_user user = dao().fetch(Sys_user.class, record.getUserId());
			record.setOriginUnitId(user.getUnitid());
			record.setOriginUnionId(user.getUnionid());
			record.setApplyTime(new Date());
			record.setStateId(UNION.getCode());
			return dao().insert(record);
		}
	},
	/** the union's audit: 60 passed on to the school, or 55 refused */
	UNION(50) {
		@Override
		public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
			record.setUnionAuditId(save(audit).getId());
			record.setStateId(audit.getAuditPass() ? SCHOOL.getCode() : 55);
			dao().update(record);
			return record;
		}
	},
	/** the school's audit: 70 the user moves to the new unit and union, or 65 refused */
	SCHOOL(60) {
		@Override
		public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
			record.setSchoolAuditId(save(audit).getId());
			record.setStateId(audit.getAuditPass() ? 70 : 65);
			dao().update(record);
			if (record.getStateId() == 70) {
				dao().update(Sys_user.class, Chain.make("unitid", record.getCurrentUnitId())
						.add("unionid", record.getCurrentUnionId()), Cnd.where("id", "=", record.getUserId()));
			}
			return record;
		}
	};

	private final int code;

	MemberChangeAuditHandle(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public abstract MemberChangeRecord next(MemberChangeRecord record, Audit audit);
}
