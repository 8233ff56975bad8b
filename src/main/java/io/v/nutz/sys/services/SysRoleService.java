/*
 * Sys_role service built by Ioc from the dao bean; it adds nothing to ViService beyond its
 * constructor.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_role;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysRoleService extends ViService<Sys_role> {
	public SysRoleService(Dao dao) {
		super(dao);
	}
}
