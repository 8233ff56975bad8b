/*
 * Static helpers over the current Shiro subject: role checks, and reading properties of the
 * logged-in principal by reflection.
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

public class ShiroUtil {

	public static boolean hasRole(String role) {
		return SecurityUtils.getSubject().hasRole(role);
	}

	/** true when the user has one of the roles of a comma list */
	public static boolean hasAnyRoles(String roles) {
		// Blank pieces are skipped, so "a, ,b" checks a and b, and an empty string checks no role
		// and gives false.
		return hasAnyRoles(Strings.splitIgnoreBlank(roles));
	}

	public static boolean hasAnyRoles(String[] roles) {
		Subject subject = SecurityUtils.getSubject();
		for (String role : roles) {
			if (subject.hasRole(role)) {
				return true;
			}
		}
		return false;
	}

	/** the logged-in Sys_user, or null */
	public static Object getPrincipal() {
		return SecurityUtils.getSubject().getPrincipal();
	}

	public static Object getPrincipalProperty(String name) {
		Object principal = getPrincipal();
		// With no one logged in the principal is null, and so is every property read through it.
		return principal == null ? null : Mirror.me(principal).getValue(principal, name);
	}

	public static String getUserId() {
		return (String) getPrincipalProperty("id");
	}
}
