/*
 * Provides shared member endpoints. They look up a user joined with unit and union names, create
 * or update a user, load application and change records with their linked objects, and list a
 * user's change history. Saving always evicts the user's cache entry and answers with the same
 * joined view that userInfo builds. This way the caller sees the stored state right after a save.
 */
package io.v.nutz.member.controller;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.springframework.util.StringUtils;

@At("/platform/member/common")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberCommonController {

	@Inject
	private MemberService memberService;

	@Inject
	private SysUserService sysUserService;

	@Inject("Sys_user")
	private ViService<Sys_user> sysUserViService;

	@Inject("MemberApplyRecord")
	private ViService<MemberApplyRecord> recordViService;

	@Inject("MemberChangeRecord")
	private ViService<MemberChangeRecord> changeRecordViService;

	@At
	@ViReturn
	public Object userInfo(String userId, String source) {
		// source is a table name inserted verbatim, so only plain identifiers are accepted
		Sql sql = Sqls
				.create("SELECT\n" + "	u.*,unit.`name` unitname,un.unionname,unit.unionid\n" + "FROM\n"
						+ "	$source u\n" + "	LEFT JOIN sys_unit unit ON u.unitid = unit.id\n"
						+ "	left join sys_union un on unit.unionid = un.id\n" + "WHERE u.id = @id\n")
				.setVar("source", StringUtils.isEmpty(source) || !source.matches("\\w+") ? "sys_user" : source)
				.setParam("id", userId);
		// For example, a source of "user" is used as the table name, while an empty source or one
		// such as "user u" falls back to sys_user.
		return sysUserViService.fetch(sql);
	}

	@At
	@ViReturn
	public Object saveUser(Sys_user sys_user) {
		if (Strings.isBlank(sys_user.getId())) {
			// A new user's login name must be unused; one match stops the save before any role or
			// push setup runs.
			int count = sysUserViService.count(Cnd.where("loginname", "=", sys_user.getLoginname()));
			if (count > 0) {
				return Result.error("工号已存在！");
			}
			UserMode.initUserPush(sys_user);
			// The new user's id is read only after initUserPush, so these two calls must keep this
			// order.
			UserMode.addPublicRole(sys_user.getId());
		} else {
			// Existing users are written as submitted; the returned entity replaces the argument,
			// so later lines use the stored id.
			sys_user = sysUserViService.insertOrUpdate(sys_user);
		}
		// Evicting the cached user before re-reading keeps the returned view consistent with the
		// write.
		sysUserService.deleteCache(sys_user.getId());
		return userInfo(sys_user.getId(), null);
	}

	@At
	@ViReturn
	public Object findApplyInfo(String id) {
		MemberApplyRecord record = recordViService.fetch(id);
		// Each linked object is loaded in its own call, and each call returns the record with that
		// link filled in.
		record = recordViService.fetchLinks(record, "unionAudit");
		record = recordViService.fetchLinks(record, "schoolAudit");
		record = recordViService.fetchLinks(record, "auditState");
		return record;
	}

	@At
	@ViReturn
	public Object findChangeApplyInfo(String id) {
		return changeRecordViService.fetchLinks(id);
	}

	@At
	@ViReturn
	public Object memberChangeRecords(String userId) {
		return memberService.memberChangeRecords(userId);
	}

}
