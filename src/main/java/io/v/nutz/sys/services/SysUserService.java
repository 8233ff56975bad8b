package io.v.nutz.sys.services;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.ShiroRealm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserService extends ViService<Sys_user> {

	@Inject
	private ShiroRealm shiroRealm;

	public SysUserService(Dao dao) {
		super(dao);
	}

	/** drops the roles and permissions cached for that user */
	public void deleteCache(String userId) {
		Cache<Object, AuthorizationInfo> cache = shiroRealm.getAuthorizationCache();
		if (cache == null) {
			return;
		}
		for (Object key : cache.keys()) {
			Object user = ((PrincipalCollection) key).getPrimaryPrincipal();
			if (user instanceof Sys_user && ((Sys_user) user).getId().equals(userId)) {
				cache.remove(key);
			}
		}
	}

	/** true when the logged-in user may act on these users: an admin role, or all of them in the user's own union */
	public boolean inOwnUnion(String... userIds) {
		return ShiroUtil.hasAnyRoles("sysadmin,A06,H03")
				|| count(Cnd.where("id", "in", userIds).and("unionid", "=", Vi.getUnionId())) == Arrays.stream(userIds).distinct().count();
	}
}
