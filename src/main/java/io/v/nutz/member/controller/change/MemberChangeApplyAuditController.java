/*
 * Serves the audit side of member change records. It provides pages for union and school auditors
 * and a pageData query listing MEMBER-mode change records with user, state, and origin and
 * destination unit/union details. doAudit picks the MemberChangeAuditHandle stage matching a
 * record's current stateId and advances it with the submitted Audit. Every endpoint requires an
 * authenticated user; only the two page endpoints also check permissions.
 */
package io.v.nutz.member.controller.change;

import io.v.nutz.annontation.ViRequired;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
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
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/change/audit")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberChangeApplyAuditController {

	@Inject("MemberChangeRecord")
	private ViService<MemberChangeRecord> recordViService;

	@Inject
	private Vi vi;

	/**
	 * 工会审批页面
	 */
	@At("/union")
	@Ok("beetl:/platform/member/change/audit/Union.html")
	@RequiresPermissions("member.change.audit.union")
	public void union() {

	}

	/**
	 * 学校审批页面
	 */
	@At("/school")
	@Ok("beetl:/platform/member/change/audit/School.html")
	@RequiresPermissions("member.change.audit.school")
	public void school() {

	}

	/**
	 * 分页数据
	 *
	 * @param pageForm 分页情况
	 * @return 审批列表
	 */
	@At
	@ViReturn
	public Object pageData(PageForm pageForm, String unionId, Integer source, String[] date, Integer type, Integer memberStatus, Integer audit) {
		// $condition is replaced by the CndPlus built below. The audit column is true when a
		// record's stateId equals @auditState, which marks rows sitting exactly at the stage being
		// reviewed.
		Sql sql = Sqls.create("SELECT\n" +
				"\tmcr.*,\n" +
				"\tLEFT ( mcr.applyTime, 10 ) applyDate,\n" +
				"\tu.username,\n" +
				"\tu.loginname,\n" +
				"\tu.unitname,\n" +
				" \tu.unionname,\n" +
				" \tu.mobile,\n" +
				" \tu.unitcode,\n" +
				" \tu.unioncode,\n" +
				"\tstate.stateName,\n" +
				"\tstate.stateColor,\n" +
				"\toriginUnit.unitcode originUnitCode,\n" +
				"\toriginUnit.`name` originUnitName,\n" +
				"\toriginUnion.unioncode originUnionCode,\n" +
				"\toriginUnion.unionname originUnionName,\n" +
				"\tcurrentUnit.unitcode currentUnitCode,\n" +
				" \tcurrentUnit.`name` currentUnitName,\n" +
				"\tcurrentUnion.unioncode currentUnionCode,\n" +
				"\tcurrentUnion.unionname currentUnionName,\n" +
				"\tIF(mcr.stateId = @auditState,TRUE,FALSE) audit\n" +
				"FROM\n" +
				"\tmember_change_record mcr\n" +
				"\tLEFT JOIN `user` u ON mcr.userId = u.id\n" +
				"\tLEFT JOIN audit_state state ON mcr.stateId = state.stateId\n" +
				"\tLEFT JOIN sys_unit originUnit ON mcr.originUnitId = originUnit.id\n" +
				"\tLEFT JOIN sys_union originUnion ON mcr.originUnionId = originUnion.id\n" +
				"\tLEFT JOIN sys_unit currentUnit ON mcr.currentUnitId = currentUnit.id\n" +
				"\tLEFT JOIN sys_union currentUnion ON mcr.currentUnionId = currentUnion.id\n" +
				"\t$condition\n");
		CndPlus cnd = CndPlus.create();

		// The default sort is stateId ascending. The pageForm's own criteria are then added to the
		// condition.
		pageForm.defaultSortAsc("mcr.stateId");
		cnd.and(pageForm);

		// Only MEMBER-mode records are listed; other record modes never appear here.
		cnd.and("mcr.recordMode", "=", MemberChangeRecordMode.MEMBER.getCode());
		// The date filter applies only when exactly two bounds are given. Both ends are inclusive
		// and compare only the date part of applyTime.
		if (date != null && date.length == 2) {
			cnd.and("date(mcr.applyTime)", ">=", date[0]);
			cnd.and("date(mcr.applyTime)", "<=", date[1]);
		}

		// Unlike the plain and calls above, unionId, type and memberStatus are added through
		// andExcludeEmpty.
		cnd.andExcludeEmpty("u.unionid", "=", unionId);

		cnd.andExcludeEmpty("mcr.type", "=", type);

		cnd.andExcludeEmpty("u.memberStatus", "=", memberStatus);

		// A non-sysadmin viewing as the union source (source 1) sees only records whose origin
		// union is their own.
		if (!ShiroUtil.hasAnyRoles("sysadmin") && source == 1) {
			cnd.and("mcr.originUnionId", "=", Vi.getUnionId());
		}

		// audit 1 lists records past the stage (stateId greater than its code), and any other
		// non-zero value lists records at the stage. Source 1 uses the UNION stage and source 2
		// the SCHOOL stage. For example, source 2 with audit 1 gives stateId greater than the
		// SCHOOL code.
		if (audit != 0) {
			if (source == 1) {
				cnd.and("mcr.stateId",audit==1?">":"=", MemberChangeAuditHandle.UNION.getCode());
				sql.setParam("auditState", MemberChangeAuditHandle.UNION.getCode());
			} else if (source == 2) {
				cnd.and("mcr.stateId", audit==1?">":"=", MemberChangeAuditHandle.SCHOOL.getCode());
				sql.setParam("auditState", MemberChangeAuditHandle.SCHOOL.getCode());
			}
		} else if (source != 1 && source == 2) {
			cnd.and("mcr.stateId", ">=", MemberChangeAuditHandle.SCHOOL.getCode());
		}


		sql.setCondition(cnd);

		// The result is paged and sorted according to pageForm.
		return recordViService.list(pageForm, sql);
	}

	/**
	 * 审批
	 *
	 * @param recordId 申请单ID
	 * @param audit    审批情况
	 * @return 成功失败
	 */
	@At
	@ViReturn
	public Object doAudit(@ViRequired String recordId, Audit audit) {

		MemberChangeRecord record = recordViService.fetch(recordId);
		// The handler stage is chosen from the record's current stateId, so one endpoint serves
		// both union and school audits.
		MemberChangeAuditHandle applyHandle = io.v.nutz.lang.Enum.instance(MemberChangeAuditHandle.class, record.getStateId());
		applyHandle.next(record, audit);

		return null;
	}


}
