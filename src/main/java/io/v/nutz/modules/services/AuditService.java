/*
 * Gives Audit rows the inherited ViService queries, built with the container's dao bean.
 */
package io.v.nutz.modules.services;

import io.v.nutz.modules.models.Audit;
import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class AuditService extends ViService<Audit> {
	public AuditService(Dao dao) {
		super(dao);
	}
}
