/*
 * Serves the logged-in user a list of agenda entries, each counting the membership application or
 * change records that wait at the department-union or school-union audit stage. The single handler
 * first checks roles, then runs one count query per entry by swapping conditions on a reused SQL
 * template. It finally keeps only the entries that the user's own menus cover. Users without any
 * of the listed roles get an empty list, and no query runs for them.
 */
package io.v.nutz.member.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberApplyAuditHandle;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/agenda")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberAgendaController {

	@Inject
	private MemberService memberService;

	@Inject
	private Vi vi;

	@At
	@ViReturn
	public Object getAgenda() {
		String title = "【会员系统】";
		List<NutMap> list = new ArrayList<>();
		// Any one of the four roles is enough to see the agenda; otherwise the empty list goes
		// back as it is.
		if (!ShiroUtil.hasAnyRoles("sysadmin,A06,gh01,H03")) {
			return list;
		}
		// Holders of these three roles count records across all unions; everyone else (for example
		// a user with only gh01) sees department-union counts for their own union only.
		boolean anyRoles = ShiroUtil.hasAnyRoles("sysadmin,A06,H03");
		// $condition is a placeholder filled by setCondition, so the same template serves both
		// apply-record counts.
		Sql marSql = Sqls.create("SELECT\n" + "	count( 1 )\n" + "FROM\n"
				+ "	member_apply_record mar\n" + "	LEFT JOIN `user` u ON mar.userId = u.id\n"
				+ "	$condition\n");
		// 待部门工会入会审核
		Cnd marUnionCnd = Cnd.where("mar.stateId", "=", MemberApplyAuditHandle.UNION.getCode());
		if (!anyRoles) {
			// Filters on the applicant's current union (u.unionid), not on the union stored in the
			// record.
			marUnionCnd.and("u.unionid", "=", Vi.getUnionId());
		}
		marSql.setCondition(marUnionCnd);
		int marUnionNum = memberService.count(marSql);
		list.add(new NutMap().addv("title", title)
				.addv("iconClass", vi.getIconByPath("/platform/member/apply/audit/union"))
				.addv("label", "待部门工会入会审核").addv("number", marUnionNum)
				.addv("url", "/platform/member/apply/audit/union"));
		// 待校工会入会审核
		Cnd marSchoolCnd = Cnd.where("mar.stateId", "=", MemberApplyAuditHandle.SCHOOL.getCode());
		// The school-stage count gets no union filter, so every qualifying user sees the full
		// school-wide number.
		marSql.setCondition(marSchoolCnd);
		int marSchoolNum = memberService.count(marSql);
		list.add(new NutMap().addv("title", title)
				.addv("iconClass", vi.getIconByPath("/platform/member/apply/audit/school"))
				.addv("label", "待校工会入会审核").addv("number", marSchoolNum)
				.addv("url", "/platform/member/apply/audit/school"));

		// 待部门工会变更审核
		Sql mcrSql = Sqls.create("SELECT\n" + "	count( 1 ) \n" + "FROM\n"
				+ "	member_change_record mcr \n" + "	LEFT JOIN `user` u ON mcr.userId = u.id\n"
				+ "	$condition\n");
		// Only change records in member mode are counted; other record modes never show up on the
		// agenda.
		Cnd mcrUnionCnd = Cnd.where("mcr.stateId", "=", MemberChangeAuditHandle.UNION.getCode())
				.and("recordMode", "=", MemberChangeRecordMode.MEMBER.getCode());
		if (!anyRoles) {
			mcrUnionCnd.and("u.unionid", "=", Vi.getUnionId());
		}
		mcrSql.setCondition(mcrUnionCnd);
		int mcrUnionNum = memberService.count(mcrSql);
		list.add(new NutMap().addv("title", title)
				.addv("iconClass", vi.getIconByPath("/platform/member/apply/audit/union"))
				.addv("label", "待部门工会变更审核").addv("number", mcrUnionNum)
				.addv("url", "/platform/member/change/audit/union"));

		// 待校工会变更审核
		Cnd mcrSchoolCnd = Cnd.where("mcr.stateId", "=", MemberChangeAuditHandle.SCHOOL.getCode())
				.and("recordMode", "=", MemberChangeRecordMode.MEMBER.getCode());
		mcrSql.setCondition(mcrSchoolCnd);
		int mcrSchoolNum = memberService.count(mcrSql);
		list.add(new NutMap()
				.addv("title", title)
				.addv("iconClass", vi.getIconByPath("/platform/member/apply/audit/school"))
				.addv("label", "待校工会变更审核").addv("number", mcrSchoolNum)
				.addv("url", "/platform/member/change/audit/school"));

		// keep only entries whose url is covered by one of the user's menus
		Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
		// With no principal, an empty Sys_user stands in, so the filter below runs against that
		// user's menus instead of failing on null.
		List<Sys_menu> menus = Optional.ofNullable(user).orElse(new Sys_user()).getMenus();
		// An entry stays when any non-blank menu href is a substring of its url: a menu href of
		// /platform/member/apply/audit keeps both apply entries, whose urls contain it. distinct
		// then drops entries whose fields are all equal.
		return list.stream().filter(v -> Strings.isNotBlank(v.getString("url"))
				&& menus.stream().anyMatch(
						x -> Strings.isNotBlank(x.getHref()) && v.getString("url").contains(x.getHref())))
				.distinct().collect(Collectors.toList());
	}

}
