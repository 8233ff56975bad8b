/*
 * Two welfare membership states, each with a fixed integer code.
 */
package io.v.nutz.member;

public enum WelfareMemberMode {
	NONE(0), NORMAL(1);

	private final int code;

	WelfareMemberMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
