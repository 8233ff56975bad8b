/*
 * Holds factory methods, each returning a ViService for one entity. Each service is registered
 * under the entity's class name and shares this bean's injected Dao.
 */
package io.v.nutz.service;

import io.v.nutz.data.model.UserHistory;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * The entity services that controllers inject by the entity's name.
 */
@IocBean
public class ViServices {

	@Inject
	private Dao dao;

	@IocBean(name = "Sys_user")
	public ViService<Sys_user> sysUser() {
		// The empty {} makes an anonymous subclass, so ViService<Sys_user> stays readable as its
		// generic superclass at run time.
		return new ViService<Sys_user>(dao) {};
	}

	@IocBean(name = "MemberApplyRecord")
	public ViService<MemberApplyRecord> memberApplyRecord() {
		return new ViService<MemberApplyRecord>(dao) {};
	}

	@IocBean(name = "MemberChangeRecord")
	public ViService<MemberChangeRecord> memberChangeRecord() {
		return new ViService<MemberChangeRecord>(dao) {};
	}

	@IocBean(name = "Audit")
	public ViService<Audit> audit() {
		return new ViService<Audit>(dao) {};
	}

	@IocBean(name = "UserHistory")
	public ViService<UserHistory> userHistory() {
		return new ViService<UserHistory>(dao) {};
	}
}
