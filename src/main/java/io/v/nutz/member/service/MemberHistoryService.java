/*
 * Gives MemberHistory rows the inherited ViService queries; the container passes its dao bean to
 * the constructor.
 */
package io.v.nutz.member.service;

import io.v.nutz.member.model.MemberHistory;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class MemberHistoryService extends ViService<MemberHistory> {
	public MemberHistoryService(Dao dao) {
		super(dao);
	}
}
