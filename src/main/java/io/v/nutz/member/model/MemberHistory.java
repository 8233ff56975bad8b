/*
 * Maps member_his rows: every inherited Sys_user column plus a userId and a year.
 */
package io.v.nutz.member.model;

import io.v.nutz.sys.models.Sys_user;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Table;

/** a member as archived for a year */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("member_his")
public class MemberHistory extends Sys_user {
	private static final long serialVersionUID = 1L;
	private String userId;
	private Integer year;
}
