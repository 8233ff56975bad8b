package io.v.nutz.member.constant;

public enum MemberChangeRecordMode {
	/** a change of the member's unit and union */
	MEMBER(1);

	private final int code;

	MemberChangeRecordMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
