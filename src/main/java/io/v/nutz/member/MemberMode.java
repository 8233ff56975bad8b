/*
 * Membership states; UserMode writes these codes into Sys_user.member.
 */
package io.v.nutz.member;

public enum MemberMode {
	NONE(0), NORMAL(1);

	private final int code;

	MemberMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
