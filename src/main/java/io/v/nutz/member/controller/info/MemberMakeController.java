/*
 * Handles members added by hand, marked with memberOrigin MAKE: it renders the view, lists those
 * members with filters, adds an existing user as a member, and removes the member role.
 * joinMemberFamily checks that the user belongs to the caller's union, then passes
 * memberService.transactional a callback that updates the user and adds the role. The same
 * callback writes a user history snapshot and a member change record. pageData, like the group
 * listing, limits callers without sysadmin, A06 or H03 to their own union.
 */
package io.v.nutz.member.controller.info;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.data.model.UserHistory;
import io.v.nutz.data.service.HistoryUserService;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.constant.MemberStatus;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.springframework.beans.BeanUtils;

@At("/platform/member/info/make")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberMakeController {

    @Inject
    private MemberService memberService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private HistoryUserService historyUserService;

    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/member/info/Make.html")
    @RequiresPermissions("member.info.make")
    public void index() {}

    @At
    @ViReturn
    public Object pageData(PageForm pageForm,
                           String unionId,
                           String unitId,
                           String personType,
                           String userState,
                           Integer memberStatus,
                           String campus) {

        Sql sql = Sqls.create("SELECT * from user $condition");

        CndPlus cnd = CndPlus.create();
        // Only users whose memberOrigin is MAKE are listed, whatever the other filters are.
        cnd.and("memberOrigin", "=", MemberOrigin.MAKE.getCode());
        cnd.andExcludeEmpty("unionid", "=", unionId);
        cnd.andExcludeEmpty("unitid", "=", unitId);
        cnd.andExcludeEmpty("personType", "=", personType);
        cnd.andExcludeEmpty("userState", "=", userState);
        cnd.andExcludeEmpty("campusName", "=", campus);
        List<Integer> status = new ArrayList<>();
        status.add(MemberStatus.NORMAL.getCode());
        status.add(MemberStatus.TURN_IN.getCode());
        status.add(MemberStatus.RESTORE.getCode());
        // The normal member flag is required only when no status is given or the status is NORMAL,
        // TURN_IN or RESTORE. Any other status drops that requirement, so such users show up even
        // when their member flag is not the normal code.
        if (memberStatus == null || status.contains(memberStatus)) {
            cnd.andExcludeEmpty("member", "=", MemberMode.NORMAL.getCode());
        }
        // With no status given, users match when their memberStatus is in the three-status list or
        // is NULL, so users who have no status yet are still listed.
        if (memberStatus == null) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.and("memberStatus", "in", status);
            group.or("memberStatus", "IS", null);
            cnd.and(group);
        } else {
            cnd.andExcludeEmpty("memberStatus", "=", memberStatus);
        }
        // Callers without sysadmin, A06 or H03 are held to their own union, in addition to any
        // unionId filter they passed.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        cnd.and(pageForm);
        sql.setCondition(cnd);

        return memberService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("member.info.make")
    public Object joinMemberFamily(Sys_user sys_user) {
        if (!sysUserService.inOwnUnion(sys_user.getId())) {
            return Result.error("只能操作本工会的人员");
        }
        memberService.transactional(() -> {
            // The order matters. The origin is set first, then the role is added, and only then is
            // the user fetched again, so the history copy reflects the updated row rather than the
            // request body.
            sysUserService.update(Chain.make("memberOrigin", MemberOrigin.MAKE.getCode()),
                                  Cnd.where("id", "=", sys_user.getId()));
            UserMode.addMemberRole(sys_user.getId());
            Sys_user new_user = sysUserService.fetch(sys_user.getId());
            UserHistory userHistory = new UserHistory();
            // Spring BeanUtils copies the properties whose names match from the fetched user into
            // the history row. The time and the NEW change type are set afterwards.
            BeanUtils.copyProperties(new_user, userHistory);
            userHistory.setChangeTime(new Date());
            userHistory.setChangeType(UserChangeType.NEW.getCode());
            historyUserService.insert(userHistory);

            MemberChangeRecord record = new MemberChangeRecord();
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setType(UserChangeType.NEW.getCode());
            record.setUserId(new_user.getId());
            // The unit and union stored on the change record come from the submitted sys_user, not
            // from the fetched row.
            record.setCurrentUnitId(sys_user.getUnitid());
            record.setCurrentUnionId(sys_user.getUnionid());
            record.setApplyTime(new Date());
            // The apply origin is SCHOOL for callers holding sysadmin, A06 or H03, and UNION for
            // everyone else.
            if (ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
                record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
            } else {
                record.setApplyOrigin(MemberChangeOrigin.UNION.getCode());
            }
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setStateId(70);
            historyUserService.insert(record);
        });

        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("member.info.make")
    public Object delete(String userId) {
        // Users that inOwnUnion rejects for the caller get an error result; otherwise the member
        // role is removed and null is returned.
        if (!sysUserService.inOwnUnion(userId)) {
            return Result.error("只能操作本工会的人员");
        }
        UserMode.removeMemberRole(userId);

        return null;
    }
}
