package io.v.nutz.data.model;

import io.v.nutz.sys.models.Sys_user;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.nutz.dao.entity.annotation.Table;

/** a user as it was at a change */
@Data
@EqualsAndHashCode(callSuper = true)
@Table("user_history")
public class UserHistory extends Sys_user {
	private static final long serialVersionUID = 1L;
	private Date changeTime;
	/** a UserChangeType code */
	private Integer changeType;
}
