/*
 * Reads the current year from a calendar in the default time zone.
 */
package io.v.nutz.base.utils;

import java.util.Calendar;

public class DateUtil {

	public static Integer getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}
}
