/*
 * Origins of a member change, each with a fixed integer code.
 */
package io.v.nutz.member.constant;

public enum MemberChangeOrigin {
	PERSONAL(1), UNION(2), SCHOOL(3);

	private final int code;

	MemberChangeOrigin(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
