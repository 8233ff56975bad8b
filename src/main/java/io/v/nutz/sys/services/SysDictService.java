/*
 * Ioc-built Sys_dict service over the dao bean; it finds a dictionary entry by its code, then
 * lists the entries whose parentId is that entry's id.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_dict;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysDictService extends ViService<Sys_dict> {
	public SysDictService(Dao dao) {
		super(dao);
	}

	/** the children of the dictionary with that code, by location */
	public List<Sys_dict> getSubListByCode(String code) {
		Sys_dict parent = fetch(Cnd.where("code", "=", code));
		// With no entry for the code, parent is null and the query still runs, filtering on a null
		// parentId.
		return query(Cnd.where("parentId", "=", parent == null ? null : parent.getId()).asc("location"));
	}
}
