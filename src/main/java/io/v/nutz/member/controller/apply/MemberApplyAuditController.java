/*
 * Renders the two permission-guarded audit pages and supplies the paged application list and the
 * audit action behind them. pageData joins each application with its applicant and its state
 * label. It narrows rows by the stage (source: 1 for union, 2 for school), an audit filter, dates
 * and union. It also flags the rows that wait at the current stage. doAudit picks the handler that
 * matches a record's current state and lets it move the record on.
 */
package io.v.nutz.member.controller.apply;

import io.v.nutz.annontation.ViRequired;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.handle.MemberApplyAuditHandle;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/apply/audit")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberApplyAuditController {

	@Inject("MemberApplyRecord")
	private ViService<MemberApplyRecord> memberApplyRecordViService;

	@Inject
	private Vi vi;

	@At("/union")
	@Ok("beetl:/platform/member/apply/audit/Union.html")
	@RequiresPermissions("member.apply.audit.union")
	public void union() {
	}

	@At("/school")
	@Ok("beetl:/platform/member/apply/audit/School.html")
	@RequiresPermissions("member.apply.audit.school")
	public void school() {
	}

	@At
	@ViReturn
	public Object pageData(PageForm pageForm, String unionId, Integer source, String[] date, Integer memberStatus,
			Integer audit) {
		// The audit column is true only for rows whose state equals @auditState, which is bound
		// below when a stage and a nonzero audit filter are given.
		Sql sql = Sqls.create("SELECT\n" + "	mar.*,\n" + "	LEFT ( mar.applyTime, 10 ) applyDate,\n"
				+ "	u.username,\n" + "	u.loginname,\n" + "	u.unitname,\n" + "	u.unionname,\n"
				+ "	u.sex,\n" + "	u.mobile,\n" + "	u.unitcode,\n" + "	u.unioncode,\n"
				+ "	state.stateName,\n" + "	state.stateColor,\n"
				+ "	IF(mar.stateId = @auditState,TRUE,FALSE) audit\n" + "FROM\n"
				+ "	member_apply_record mar\n" + "	LEFT JOIN audit_state state ON mar.stateId = state.stateId\n"
				+ "	LEFT JOIN `user` u ON mar.userId = u.id $condition\n");
		CndPlus cnd = CndPlus.create();
		pageForm.defaultSortAsc("mar.stateId");
		cnd.and(pageForm);
		cnd.andExcludeEmpty("u.memberStatus", "=", memberStatus);
		// The date range applies only when exactly two bounds arrive; both ends are inclusive and
		// compare on the date part of applyTime.
		if (date != null && date.length == 2) {
			cnd.and("date(mar.applyTime)", ">=", date[0]);
			cnd.and("date(mar.applyTime)", "<=", date[1]);
		}
		if (Strings.isNotBlank(unionId)) {
			cnd.and("u.unionid", "=", unionId);
		}
		// Non-sysadmin users at the union stage see only applications filed under their own union;
		// the school stage is not narrowed this way.
		if (!ShiroUtil.hasAnyRoles("sysadmin") && source == 1) {
			cnd.and("mar.unionId", "=", Vi.getUnionId());
		}
		// source 1: union audit (state 10), source 2: school audit (state 20)
		if (audit != 0) {
			if (source == 1) {
				// audit 1 picks records past this stage (state above the stage code); any other
				// nonzero value picks records waiting at it. With source 2 and audit 1, the
				// condition is stateId > SCHOOL's code.
				cnd.and("mar.stateId", audit == 1 ? ">" : "=", MemberApplyAuditHandle.UNION.getCode());
				sql.setParam("auditState", MemberApplyAuditHandle.UNION.getCode());
			} else if (source == 2) {
				cnd.and("mar.stateId", audit == 1 ? ">" : "=", MemberApplyAuditHandle.SCHOOL.getCode());
				sql.setParam("auditState", MemberApplyAuditHandle.SCHOOL.getCode());
			}
		} else {
			if (source == 1) {
				// With audit 0, the union view shows every state before the school stage, and the
				// school view shows the school stage and beyond.
				cnd.and("mar.stateId", "<", MemberApplyAuditHandle.SCHOOL.getCode());
			} else if (source == 2) {
				cnd.and("mar.stateId", ">=", MemberApplyAuditHandle.SCHOOL.getCode());
			}
		}
		// The two descending orders are appended after the conditions and the page form have been
		// applied.
		cnd.desc("mar.applyTime").desc("u.unionid");
		sql.setCondition(cnd);
		return memberApplyRecordViService.list(pageForm, sql);
	}

	@At
	@ViReturn
	public Object doAudit(@ViRequired String recordId, Audit audit) {
		MemberApplyRecord record = memberApplyRecordViService.fetch(recordId);
		// The handler is the enum constant whose code matches the record's current state, so one
		// endpoint serves both stages and the handler decides the next state.
		MemberApplyAuditHandle applyHandle = io.v.nutz.lang.Enum.instance(MemberApplyAuditHandle.class,
				record.getStateId());
		applyHandle.next(record, audit);
		return null;
	}

}
