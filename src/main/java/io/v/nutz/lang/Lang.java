package io.v.nutz.lang;

public class Lang {

	/** true when no value is null */
	public static boolean notNull(Object... values) {
		for (Object value : values) {
			if (value == null) {
				return false;
			}
		}
		return true;
	}
}
