/*
 * Shiro calls the authentication method at login and the authorization method on role or
 * permission checks. The memory cache manager keeps authorization results. Both methods load menus
 * through the same role-to-menu join.
 */
package io.v.nutz.sys;

import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

/**
 * Logs users in from sys_user (password = SHA-256 hex of salt + password). The principal is the
 * Sys_user with its menus; roles are the role codes, permissions the menu permissions of its roles.
 */
@IocBean(name = "shiroRealm")
public class ShiroRealm extends AuthorizingRealm {

	@Inject
	private Dao dao;

	public ShiroRealm() {
		// The matcher hashes the submitted password with the salt returned at login and compares
		// it with the stored hash.
		super(new MemoryConstrainedCacheManager(), new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME));
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		// A username-password token is expected, and its username selects the row by loginname.
		Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername()));
		// A missing user and a user with a blank password both fail as unknown accounts, so no
		// hash comparison runs.
		if (user == null || Strings.isBlank(user.getPassword())) {
			throw new UnknownAccountException();
		}
		// The menus are attached to the principal, so code reading it sees them without a query.
		user.setMenus(menus(user.getId()));
		// A null salt becomes an empty string before it is turned into bytes.
		return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(Strings.sNull(user.getSalt())), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		String userId = ((Sys_user) principals.getPrimaryPrincipal()).getId();
		// DISTINCT keeps each role code once, even when several role links lead to it.
		Sql roles = Sqls.create("SELECT DISTINCT r.code FROM sys_role r JOIN sys_user_role ur ON ur.roleId = r.id WHERE ur.userId = @userId");
		roles.setParam("userId", userId).setCallback(Sqls.callback.strList());
		dao.execute(roles);
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		info.addRoles(roles.getList(String.class));
		// Menus are queried again here, not taken from the principal; blank permissions are
		// skipped.
		for (Sys_menu menu : menus(userId)) {
			if (Strings.isNotBlank(menu.getPermission())) {
				info.addStringPermission(menu.getPermission());
			}
		}
		return info;
	}

	private List<Sys_menu> menus(String userId) {
		// Joins the user to roles to menus; DISTINCT keeps a menu once when several roles share
		// it.
		Sql sql = Sqls.create("SELECT DISTINCT m.* FROM sys_menu m JOIN sys_role_menu rm ON rm.menuId = m.id "
				+ "JOIN sys_user_role ur ON ur.roleId = rm.roleId WHERE ur.userId = @userId");
		sql.setParam("userId", userId).setCallback(Sqls.callback.entities()).setEntity(dao.getEntity(Sys_menu.class));
		dao.execute(sql);
		return sql.getList(Sys_menu.class);
	}
}
