package io.v.nutz.lang;

import org.nutz.lang.Mirror;

public class Enum {

	/** the constant of that enum whose getCode() equals code, or null */
	public static <T extends java.lang.Enum<T>> T instance(Class<T> type, Object code) {
		for (T constant : type.getEnumConstants()) {
			Object own = Mirror.me(type).invoke(constant, "getCode");
			if (String.valueOf(own).equals(String.valueOf(code))) {
				return constant;
			}
		}
		return null;
	}
}
