/*
 * Lets a logged-in user view their union and member change history and submit a change request.
 * unionInfo follows the apply controller's version but uses a different role id and state codes.
 * Here, apply requires the user to already be a member, and records come from
 * MemberService.memberChangeRecords. doApply stamps the record as MEMBER mode with PERSONAL origin
 * and hands it to the CREATE stage.
 */
package io.v.nutz.member.controller.change;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/change/apply")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberChangeApplyController {

	@Inject("MemberChangeRecord")
	private ViService<MemberChangeRecord> changeRecordViService;

	@Inject
	private Vi vi;

	@Inject
	private MemberService memberService;

	/**
	 * 工会转接页面
	 */
	@At("")
	@Ok("beetl:/platform/member/change/Apply.html")
	@RequiresPermissions("member.change.apply")
	public void index() {

	}

	/**
	 * 当前用户工会信息
	 *
	 * @return 用户信息
	 */
	@At
	@ViReturn
	public Object unionInfo() {

		// Unlike the apply screen, only identity and union columns are fetched.
		Sql userSql = Sqls.create("SELECT\n" +
				"	u.id,\n" +
				"	u.username,\n" +
				"	u.loginname,\n" +
				"	u.member,\n" +
				"	un.id unionid,\n" +
				"	un.unioncode,\n" +
				"	un.unionname,\n" +
				"	un.telephone\n" +
				"FROM\n" +
				"	sys_user u\n" +
				"	LEFT JOIN sys_unit unit ON u.unitid = unit.id\n" +
				"	LEFT JOIN sys_union un ON unit.unionid = un.id\n" +
				"WHERE\n" +
				"	u.id = @id\n");
		userSql.setParam("id", ShiroUtil.getPrincipalProperty("id"));

		NutMap user = changeRecordViService.fetch(userSql);

		if (Strings.isNotBlank(user.getString("unionid"))) {

			Sql managerSql = Sqls.create("SELECT\n" +
					"	GROUP_CONCAT(DISTINCT u.username ) manager\n" +
					"FROM\n" +
					"	sys_user u\n" +
					"	LEFT JOIN sys_user_role sur ON u.id = sur.userId\n" +
					"	WHERE sur.roleId = @roleId and sur.unionid = @unionId\n");

			//工会管理员权限ID
			managerSql.setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3").setParam("unionId", user.getString("unionid"));

			user.setv("manager", changeRecordViService.fetch(managerSql).getString("manager"));


			// The first entry of this list is treated as the current record when setting the
			// flags.
			List<NutMap> records = memberService.memberChangeRecords(ShiroUtil.getPrincipalProperty("id").toString());

			if (records.size() > 0) {

				NutMap record = records.get(0);

				user.setv("record", record);

				// For example, stateId 55 or 65 sets reApply. stateId 70 sets apply, but only for
				// a user who is already a member.
				if (record.getInt("stateId") == 55 || record.getInt("stateId") == 65) {
					user.setv("reApply", true);
				} else if (record.getInt("stateId") == 70 && user.getBoolean("member")) {
					user.setv("apply", true);
				}


			} else if (user.getBoolean("member")) {
				// A member with no change records may submit a first request; a non-member never
				// gets the apply flag here.
				user.setv("apply", true);
			}

			user.setv("records", records);

		}

		return user;
	}

	/**
	 * 提交转接申请
	 *
	 * @return 成功失败
	 */
	@At
	@ViReturn
	public Object doApply(MemberChangeRecord record) {

		// Mode and origin are set on the server, overwriting any values sent in the request, so
		// this endpoint always creates personal MEMBER-mode records.
		record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
		record.setApplyOrigin(MemberChangeOrigin.PERSONAL.getCode());

		return MemberChangeAuditHandle.CREATE.next(record, null);
	}

}
