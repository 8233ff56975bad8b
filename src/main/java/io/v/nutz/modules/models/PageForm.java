package io.v.nutz.modules.models;

import lombok.Data;

@Data
public class PageForm {
	private Integer pageNumber = 1;
	private Integer pageSize = 10;
	private String pageOrderName;
	/** ascending / descending / asc / desc */
	private String pageOrderBy;
	private String searchKeyword;
	/** the order used when the form names none */
	private String defaultSortName;
	private String defaultSortBy;

	public void defaultSortAsc(String column) {
		defaultSortName = column;
		defaultSortBy = "asc";
	}

	public void defaultSortDesc(String column) {
		defaultSortName = column;
		defaultSortBy = "desc";
	}
}
