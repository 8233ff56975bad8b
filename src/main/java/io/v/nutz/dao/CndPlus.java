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

	/** orders by the form's column when it is a plain column name, or else by its default sort */
	public CndPlus and(PageForm pageForm) {
		String name = pageForm.getPageOrderName();
		if (name != null && name.matches("\\w+(\\.\\w+)?")) {
			orderBy(name, PageUtil.getOrder(pageForm.getPageOrderBy()));
		} else if (Strings.isNotBlank(pageForm.getDefaultSortName())) {
			orderBy(pageForm.getDefaultSortName(), pageForm.getDefaultSortBy());
		}
		return this;
	}
}
