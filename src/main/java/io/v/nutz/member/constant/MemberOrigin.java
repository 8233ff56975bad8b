/*
 * How a member was created: an integer code plus a readable description, returned by getCode and
 * getDescription.
 */
package io.v.nutz.member.constant;

public enum MemberOrigin {
	MAKE(1, "手动生成"), BATCH(2, "批量生成");

	private final int code;
	private final String description;

	MemberOrigin(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
