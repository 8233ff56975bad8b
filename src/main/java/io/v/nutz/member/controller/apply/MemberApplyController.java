/*
 * Serves the membership-application screens for the logged-in user. unionInfo gathers the user's
 * profile, union, union managers and application history, and sets the apply and reApply flags for
 * the page. doApply stores an optional signature and passes a new MemberApplyRecord to the CREATE
 * step of MemberApplyAuditHandle. doEdit updates the user's profile, and optionally closes a
 * self-check task, inside one transaction. exportApply fills a Word template with profile data,
 * signature images and audit opinions and streams it as a .docx download.
 */
package io.v.nutz.member.controller.apply;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.OfficeTemplateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.handle.MemberApplyAuditHandle;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.member.model.MemberCheckSelfTask;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.base.Globals;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.ddr.poi.html.HtmlRenderPolicy;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@At("/platform/member/apply/submit")
@Ok("json:full")
@IocBean
public class MemberApplyController {

	/**
	 * The same service is used for typed MemberApplyRecord queries and for hand-written SQL
	 * returned as NutMap rows.
	 */
	@Inject("MemberApplyRecord")
	private ViService<MemberApplyRecord> memberApplyRecordViService;

	@Inject
	private OfficeTemplateUtil officeTemplateUtil;

	@Inject
	private Vi vi;

	@Inject
	private SysUserService sysUserService;

	@Inject
	private SysSignatureService sysSignatureService;


	/**
	 * 入会申请页面
	 */
	@At("")
	@Ok("beetl:/platform/member/apply/index.html")
	@RequiresPermissions("member.apply.submit")
	public void index() {

	}

	/**
	 * 当前用户工会信息
	 *
	 * @return 用户信息
	 */
	@At
	@ViReturn
	@RequiresPermissions("member.apply.submit")
	public Object unionInfo() {

		// The LEFT JOINs keep the user row even when the unit or union is missing; the union
		// columns then come back null, and the unionid check below depends on that.
		Sql userSql = Sqls.create("SELECT\n" +
				"	u.id,\n" +
				"	u.username,\n" +
				"	u.loginname,\n" +
				"	u.member,\n" +
				"	un.id unionid,\n" +
				"	un.unioncode,\n" +
				"	un.unionname,\n" +
				"	un.telephone,\n" +

				"	u.idType,\n" +
				"	u.idcard,\n" +
				"	u.family,\n" +
				"	u.education,\n" +
				"	u.academicDegree,\n" +
				"	u.political,\n" +
				"	u.position,\n" +
				"	u.homeAddress,\n" +
				"	u.registeredResidence,\n" +
				"	u.sex,\n" +
				"	u.specialSkill,\n" +
				"	u.vita,\n" +
				"	u.mobile,\n" +
				"	u.nation,\n" +
				"	u.marriage,\n" +
				"	u.unitid,\n" +
				"	u.jobTitle,\n" +
				"	unit.name as unitname\n" +
				"FROM\n" +
				"	sys_user u\n" +
				"	LEFT JOIN sys_unit unit ON u.unitid = unit.id\n" +
				"	LEFT JOIN sys_union un ON unit.unionid = un.id\n" +
				"WHERE\n" +
				"	u.id = @id\n");
		// The id comes from the Shiro principal, not from a request parameter, so the query is
		// always for the caller.
		userSql.setParam("id", ShiroUtil.getPrincipalProperty("id"));

		NutMap user = memberApplyRecordViService.fetch(userSql);

		// Without a union, the manager name, records and apply flags are all skipped, and the page
		// receives only the profile columns.
		if (Strings.isNotBlank(user.getString("unionid"))) {

			// GROUP_CONCAT(DISTINCT) joins every username holding the role in this union into one
			// string; two managers A and B give "A,B", and no manager gives null.
			Sql managerSql = Sqls.create("SELECT\n" +
					"	GROUP_CONCAT(DISTINCT u.username ) manager\n" +
					"FROM\n" +
					"	sys_user u\n" +
					"	LEFT JOIN sys_user_role sur ON u.id = sur.userId\n" +
					"	WHERE sur.roleId = @roleId and sur.unionid = @unionId\n");

			//工会管理员权限ID
			managerSql.setParam("roleId", "9c1f19e385914fef82bc35da7c9ded36").setParam("unionId", user.getString("unionid"));

			user.setv("manager", memberApplyRecordViService.fetch(managerSql).getString("manager"));

			// Records are sorted by applyTime descending, so index 0 below is the latest
			// application.
			Sql marSql = Sqls.create("SELECT\n" +
					"	mar.*,\n" +
					"	u.username,\n" +
					"	u.loginname,\n" +
					"	un.unionname,\n" +
					"	state.stateName,\n" +
					"	state.stateColor\n" +
					"FROM\n" +
					"	member_apply_record mar\n" +
					"	LEFT JOIN audit_state state ON mar.stateId = state.stateId\n" +
					"	LEFT JOIN sys_union un ON mar.unionId = un.id\n" +
					"	LEFT JOIN sys_user u ON mar.userId = u.id\n" +
					"WHERE\n" +
					"	mar.userId = @userId\n" +
					"ORDER BY\n" +
					"	mar.applyTime desc\n");
			marSql.setParam("userId", ShiroUtil.getPrincipalProperty("id"));

			List<NutMap> records = memberApplyRecordViService.listMap(marSql);

			if (records.size() > 0) {

				// Only the latest record decides the flags; older ones are just listed.
				NutMap record = records.get(0);

				user.setv("record", record);

				// For example, a latest record with stateId 25 sets reApply. One with stateId 30,
				// when the user is not a member, sets apply. Any other stateId sets neither flag.
				if (record.getInt("stateId") == 15 || record.getInt("stateId") == 25) {
					user.setv("reApply", true);
				} else if (record.getInt("stateId") == 30 && !user.getBoolean("member")) {
					user.setv("apply", true);
				}


			} else if (!user.getBoolean("member")) {
				// A user with no application yet, who is not already a member, may apply for the
				// first time.
				user.setv("apply", true);
			}

			// The full history is attached whenever a union exists; it is an empty list if there
			// are no records.
			user.setv("records", records);

		}

		return user;
	}

	/**
	 * 提交入会申请
	 *
	 * @param sign 签名
	 * @return 成功失败
	 */
	@At
	@ViReturn
	@RequiresPermissions("member.apply.submit")
	public Object doApply(@Param("memberStates")Integer memberStates,@Param("sign") String sign,@Param("applyFunMember")Boolean applyFunMember) {
		// With no signature, the record's signId stays the empty string rather than null.
		String id="";
		if (Strings.isNotBlank(sign)) {

			 // The signature is inserted first so its generated id can be stored on the record.
			 id = sysSignatureService.insert(new Sys_signature(sign)).getId();

		}
		// Only memberStates, applyFunMember and signId are set here. The null second argument is
		// the audit, which a new application does not yet have.
		return MemberApplyAuditHandle.CREATE.next(new MemberApplyRecord().setApplyFunMember(applyFunMember).setMemberStates(memberStates).setSignId(id), null);
	}

	/**
	 * 编辑入会账户信息
	 *
	 * @param sys_user 用户信息
	 * @return 成功/失败
	 */
	@At
	@ViReturn
	@RequiresPermissions("member.apply.submit")
	public Object doEdit(Sys_user sys_user,@Param("taskId")String taskId) {
		// The id is overwritten with the logged-in user's id, so the update always targets the
		// caller whatever id the form carries.
		sys_user.setId(ShiroUtil.getUserId());
		// Trans.exec runs the task update and the user update in one transaction, so a failure in
		// either rolls back both.
		Trans.exec(() -> {
			//如果为自检任务点进来的接口
			if ( StrUtil.isNotBlank(taskId)){
				//将自检任务改为已完成
				sysUserService.dao().update(MemberCheckSelfTask.class, Chain.make("isFinish",true),Cnd.where("taskId","=",taskId).and("userId","=", ShiroUtil.getUserId()));
			}
			// updateIgnoreNull leaves columns whose fields arrived null unchanged, so the form may
			// send only the fields it edits.
			sysUserService.updateIgnoreNull(sys_user);
			// This runs after the update, so the cache entry is dropped only once the new values
			// are written.
			sysUserService.deleteCache(sys_user.getId());
		});
		return null;
	}


	/**
	 * 导出申请书
	 */
	@At
	@Ok("void")
	@RequiresPermissions("member.apply.submit")
	public void exportApply(@Param("userId")String userId, HttpServletResponse response) {

		// try-with-resources closes the response stream. Any exception during the export is caught
		// below and only printed.
		try (ServletOutputStream os = response.getOutputStream()) {

			//需要导出模板所有属性
			Sql sql = Sqls.create("SELECT\n" +
					"	u.username,\n" +
					"	u.sex,\n" +
					"	u.nation,\n" +
					"	u.education,\n" +
					"	concat(u.username, '、', u.jobTitle) as workUnit,\n" +
					"	u.marriage,\n" +
					"	u.academicDegree,\n" +
					"	u.political,\n" +
					"	u.idcard,\n" +
					"	u.mobile,\n" +
					"	u.registeredResidence,\n" +
					"	u.homeAddress,\n" +
					"	u.vita,\n" +
					"	u.specialSkill,\n" +
					"	u.family,\n" +
					"	mar.signId,\n" +
					"	mar.applyTime\n" +
					"FROM\n" +
					"	sys_user u\n" +
					"left join member_apply_record mar on mar.userId = u.id\n" +
					"WHERE u.id = @id\n");
			// A blank userId exports the caller's own form; otherwise the given user's form is
			// exported.
			sql.setParam("id", Strings.isNotBlank(userId)?userId:ShiroUtil.getUserId());
			// Because of the LEFT JOIN, a user with no application still yields a row, with signId
			// and applyTime null.
			NutMap userMap = memberApplyRecordViService.fetch(sql);

			// This takes the user's latest record by applyTime. fetchLinks with a null pattern
			// loads all linked objects, including unionAudit and schoolAudit, which are read
			// below.
			MemberApplyRecord applyRecord = memberApplyRecordViService.fetch(Cnd.where("userId", "=", Strings.isNotBlank(userId)?userId:ShiroUtil.getUserId()).desc("applyTime"));
			memberApplyRecordViService.fetchLinks(applyRecord, null);

			if (Strings.isNotBlank(userMap.getString("signId"))) {

				Sys_signature signature = sysSignatureService.fetch(userMap.getString("signId"));

				// If the signature row no longer exists, userSign is set to null.
				userMap.setv("userSign", signature != null ? Vi.getImg(signature.getData()) : null);

			}

			// Union audit fields are added only when the record has a union audit. The auditor's
			// signature image is added only when one was stored.
			if (Lang.isNotEmpty(applyRecord) && applyRecord.getUnionAudit() != null) {

				userMap.put("unionOpinion", applyRecord.getUnionAudit().getAuditOpinion());

				userMap.put("unionUserName", applyRecord.getUnionAudit().getUsername());

				if(StrUtil.isNotBlank(applyRecord.getUnionAudit().getAuditSign())){
					userMap.put("unionUserSign", Vi.getImg(applyRecord.getUnionAudit().getAuditSign()));
				}

				// The audit time is formatted with a Chinese year-month-day pattern.
				userMap.put("unionDate", DateUtil.format(applyRecord.getUnionAudit().getAuditTime(), "yyyy年MM月dd日"));

			}

			if (Lang.isNotEmpty(applyRecord) && applyRecord.getSchoolAudit() != null) {

				userMap.put("schoolOpinion", applyRecord.getSchoolAudit().getAuditOpinion());

				if(StrUtil.isNotBlank(applyRecord.getSchoolAudit().getAuditSign())){
					userMap.put("schoolSign", Vi.getImg(applyRecord.getSchoolAudit().getAuditSign()));
				}

				userMap.put("schoolDate", DateUtil.format(applyRecord.getSchoolAudit().getAuditTime(), "yyyy年MM月dd日"));

			}

			Date applyTime = applyRecord.getApplyTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(applyTime);
			// Year, month and day come from the joined applyTime column. DateUtil.month is
			// zero-based, hence the +1: a March date gives 2, which becomes 3.
			userMap.put("year", DateUtil.year(userMap.getTime("applyTime")));
			userMap.put("month", DateUtil.month(userMap.getTime("applyTime"))+1);
			userMap.put("day", DateUtil.dayOfMonth(userMap.getTime("applyTime")));
			// The school name is read from the global config key GxName.
			userMap.put("schoolName", Globals.MyConfig.getString("GxName"));

			//浏览器重命名
			ViTool.excelResponse(response,userMap.getString("username") +"-工会入会申请表.docx");

			// Binding HtmlRenderPolicy to vita renders that rich-text field as formatted Word
			// content instead of literal tags.
			HtmlRenderPolicy htmlRenderPolicy = new HtmlRenderPolicy();
			// Render the vita field as HTML
			Configure configure = Configure.builder()
					.bind("vita", htmlRenderPolicy)
					.build();

			// The template path is resolved by the key memberApply. writeAndClose writes the
			// rendered document into the response stream.
			XWPFTemplate.compile(officeTemplateUtil.getPath("memberApply"),configure).render(userMap).writeAndClose(os);
			System.out.println(Json.toJson(userMap));
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

}
