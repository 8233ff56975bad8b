package io.v.nutz.base.utils;

public class PageUtil {

	/** ascending / asc -> asc, descending / desc -> desc */
	public static String getOrder(String word) {
		return word != null && word.toLowerCase().startsWith("desc") ? "desc" : "asc";
	}
}
