package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

/**
 * The service of one entity, with the queries the controllers run as raw SQL.
 */
public class ViService<T> extends BaseServiceImpl<T> {

	public ViService(Dao dao) {
		super(dao);
	}

	/** the first row as a map, or null */
	public NutMap fetch(Sql sql) {
		sql.setCallback(Sqls.callback.map());
		dao().execute(sql);
		return sql.getObject(NutMap.class);
	}

	public List<NutMap> listMap(Sql sql) {
		sql.setCallback(Sqls.callback.maps());
		dao().execute(sql);
		return sql.getList(NutMap.class);
	}

	/** one page of rows as maps, page and size from the form */
	public Pagination list(PageForm pageForm, Sql sql) {
		return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
	}

	public <E> List<E> listEntity(Sql sql, Class<E> type) {
		sql.setCallback(Sqls.callback.entities());
		sql.setEntity(dao().getEntity(type));
		dao().execute(sql);
		return sql.getList(type);
	}

	/** the entity with all its links */
	public T fetchLinks(String id) {
		return dao().fetchLinks(fetch(id), null);
	}

	public void transactional(Atom atom) {
		Trans.exec(atom);
	}
}
