package io.v.nutz.member;

import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.sys.models.Sys_user;

import java.util.Date;

import org.nutz.boot.AppContext;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;

/**
 * Creates users and gives or takes their public and member roles.
 */
public class UserMode {

	public static Dao dao() {
		return AppContext.getDefault().getIoc().get(Dao.class, "dao");
	}

	/** creates the new user; its id is set on it after */
	public static Sys_user initUserPush(Sys_user user) {
		return dao().insert(user);
	}

	public static void addPublicRole(String userId) {
		addRole(role("public").getId(), userId);
	}

	/** the users become members (member NORMAL) with the member role */
	public static void addMemberRole(String... userIds) {
		if (userIds.length == 0) {
			return;
		}
		dao().update(Sys_user.class, Chain.make("member", MemberMode.NORMAL.getCode()).add("memberJoinTime", new Date()),
				Cnd.where("id", "in", userIds));
		String roleId = role("member").getId();
		for (String userId : userIds) {
			addRole(roleId, userId);
		}
	}

	/** the user is a member no more, and loses the member role */
	public static void removeMemberRole(String userId) {
		dao().update(Sys_user.class, Chain.make("member", MemberMode.NONE.getCode()), Cnd.where("id", "=", userId));
		dao().clear("sys_user_role", Cnd.where("userId", "=", userId).and("roleId", "=", role("member").getId()));
	}

	private static Sys_role role(String code) {
		return dao().fetch(Sys_role.class, Cnd.where("code", "=", code));
	}

	private static void addRole(String roleId, String userId) {
		if (dao().count("sys_user_role", Cnd.where("userId", "=", userId).and("roleId", "=", roleId)) == 0) {
			Sys_user user = dao().fetch(Sys_user.class, userId);
			dao().insert("sys_user_role", Chain.make("userId", userId).add("roleId", roleId).add("unionid", user.getUnionid()));
		}
	}
}
