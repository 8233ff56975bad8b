/*
 * Member statuses, each mapped to a fixed integer code by getCode.
 */
package io.v.nutz.member.constant;

public enum MemberStatus {
	NORMAL(1), TURN_IN(2), RESTORE(3);

	private final int code;

	MemberStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
