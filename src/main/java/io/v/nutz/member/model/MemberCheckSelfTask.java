package io.v.nutz.member.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/** a user's task to check their own data */
@Data
@Table("member_check_self_task")
public class MemberCheckSelfTask {
	@Name
	private String id;
	private String taskId;
	private String userId;
	private Boolean isFinish;
}
