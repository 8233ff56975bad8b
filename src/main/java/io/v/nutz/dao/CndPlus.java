package io.v.nutz.dao;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

public class CndPlus extends Cnd {
	private static final long serialVersionUID = 1L;

	public static CndPlus create() {
		return new CndPlus();
	}

	/** adds the condition unless the value is null, blank or an empty array or collection */
	public CndPlus andExcludeEmpty(String name, String op, Object value) {
		andEX(name, op, value);
		return this;
	}

	/** orders by the form's column, or else by its default sort */
	public CndPlus and(PageForm pageForm) {
		if (Strings.isNotBlank(pageForm.getPageOrderName())) {
			orderBy(pageForm.getPageOrderName(), PageUtil.getOrder(pageForm.getPageOrderBy()));
		} else if (Strings.isNotBlank(pageForm.getDefaultSortName())) {
			orderBy(pageForm.getDefaultSortName(), pageForm.getDefaultSortBy());
		}
		return this;
	}
}
