/*
 * Reads member change records joined with each user's name, unit and union, and with their audit
 * state's name and colour. It reads them either for one user or paged for any condition.
 */
package io.v.nutz.member.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class MemberService extends ViService<Sys_user> {

	// $condition is replaced by the Cnd given to setCondition, which supplies both the WHERE and
	// the ORDER BY parts.
	private static final String RECORDS = "SELECT mcr.*, u.username, u.loginname, u.unitname, u.unionname, "
			+ "state.stateName, state.stateColor FROM member_change_record mcr "
			+ "LEFT JOIN `user` u ON mcr.userId = u.id LEFT JOIN audit_state state ON mcr.stateId = state.stateId $condition";

	public MemberService(Dao dao) {
		super(dao);
	}

	/** that user's member-mode change records, newest first, with their state name and colour */
	public List<NutMap> memberChangeRecords(String userId) {
		Sql sql = Sqls.create(RECORDS).setCondition(Cnd.where("mcr.userId", "=", userId)
				.and("mcr.recordMode", "=", MemberChangeRecordMode.MEMBER.getCode()).desc("mcr.applyTime"));
		return listMap(sql);
	}

	/** the member change records of every user matching the condition, paged */
	public Pagination memberChangeRecords(PageForm pageForm, Cnd cnd) {
		// The caller's cnd gives the filter and order; pageForm gives the page number and size.
		return list(pageForm, Sqls.create(RECORDS).setCondition(cnd));
	}
}
