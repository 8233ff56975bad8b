/*
 * Maps sys_user rows and is also the Shiro principal, which is Serializable together with its
 * menus. UserHistory and MemberHistory extend it, so their tables repeat every column.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Readonly;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_user")
public class Sys_user implements Serializable {
	private static final long serialVersionUID = 1L;
	@Name
	@Prev(els = @EL("uuid()"))
	private String id;
	private String loginname;
	private String username;
	private String password;
	/**
	 * ShiroRealm's SHA-256 matcher uses this together with the password; a null salt is treated as
	 * empty.
	 */
	private String salt;
	private String sex;
	/** yyyy-MM-dd */
	private String birthday;
	private String idType;
	private String idcard;
	private String mobile;
	private String nation;
	private String marriage;
	private String education;
	private String academicDegree;
	private String political;
	private String position;
	private String jobTitle;
	private String homeAddress;
	private String registeredResidence;
	private String specialSkill;
	private String vita;
	private String family;
	private String personType;
	private String userState;
	private String unitid;
	private String unionid;
	private String threeUnitId;
	private String unionGroupId;
	private String campusId;
	private String campusName;
	/**
	 * Holds a MemberMode code. UserMode sets NORMAL together with memberJoinTime, and
	 * removeMemberRole sets NONE.
	 */
	private Integer member;
	private Integer memberStatus;
	private Integer memberOrigin;
	private Date memberJoinTime;
	private Integer welfareMember;
	private Date welfareMemberJoinTime;
	/** the menus of the user's roles, loaded at login */
	@Readonly
	private List<Sys_menu> menus = new ArrayList<>();
}
