/*
 * Serves the member change management page. A JSON listing joins users with their latest history
 * entry and their latest member change record. Other endpoints start a change request, send a user
 * an SMS, reassign welfare membership by person type, and move users to another unit. Callers
 * without any of the roles sysadmin, H03 or A06 see only their own union in the listing, and their
 * change requests take the union audit path. Welfare reassignment and unit moves run inside
 * Trans.exec, and unit moves also write a MemberChangeRecord with a passed Audit per user.
 */
package io.v.nutz.member.controller.change;

import com.google.common.base.Joiner;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.RCSCloudAPI;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.lang.Lang;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.WelfareMemberMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

/**
 * 成员异动管理
 */
@At("/platform/member/change/mange")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberChangeManageController {

    @Inject
    private MemberService memberService;
    @Inject
    private AuditService auditService;
    @Inject(value = "MemberChangeRecord")
    private ViService<MemberChangeRecord> recordViService;
    @Inject
    private Vi vi;
    @Inject
    private SysUserService userService;

    /**
     * Renders the management page template; the JSON endpoints below supply its data.
     */
    @At(value = {""})
    @Ok("beetl:/platform/member/change/Manage.html")
    @RequiresPermissions("member.change.mange")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(String changeDateBefore, String changeDateEnd, PageForm pageForm,
                           String union, String unit, String campus, String sex,
                           String personType, String userState, String changeDate,
                           String changeType, Boolean changed) {
        // Each user row gains the latest history change, with hasHis true when one exists, and the
        // audit state of the latest change record. apply is true when the user has no change
        // record or its state equals @success. reApply is true when the state is one of
        // $failStates.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.*,\n" +
                "\this.changeType,\n" +
                "\this.changeTime,\n" +
                "    IF( his.id IS NULL, FALSE, TRUE ) hasHis,\n" +
                "\tstate.stateId,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor,\n" +
                "\tIF( mcr.userId IS NULL OR mcr.stateId = @success, TRUE, FALSE ) apply,\n" +
                "    IF( mcr.stateId IN ( $failStates ), TRUE, FALSE ) reApply\n" +
                "FROM\n" +
                "\t`user` u\n" +
                "\tLEFT JOIN user_history_latest his ON his.loginname = u.loginname\n" +
                "\tLEFT JOIN member_change_record_latest mcr on mcr.userId = u.id\n" +
                "\tLEFT JOIN audit_state state ON mcr.stateId = state.stateId\n" +
                "$condition\n");
        // failStates is a raw text variable, so Joiner puts the literal 55,65 inside IN ( ... ),
        // while @success is bound as the value 70.
        sql.setParam("recordMode", MemberChangeRecordMode.MEMBER.getCode())
                .setParam("changeUnitAuditing", MemberChangeAuditHandle.SCHOOL.getCode())
                .setParam("changeUnitError", 65)
                .setParam("success", 70)
                .setVar("failStates", Joiner.on(",")
                        .join(List.of(55, 65)));
        CndPlus cnd = CndPlus.create();
        SqlExpressionGroup group = new SqlExpressionGroup();
        // Base filter: the latest history change is NEW, or the user is already a normal member.
        // This OR group is ANDed with every condition below.
        group.or("his.changeType", "=", UserChangeType.NEW.getCode())
                .or("u.member", "=", MemberMode.NORMAL.getCode());
        cnd.and(group);
        cnd.and(pageForm);
        // Callers without any of these roles are limited to their own union, so passing a
        // different union yields no rows.
        if (!ShiroUtil.hasAnyRoles("sysadmin,H03,A06")) {
            cnd.and("u.unionid", "=", Vi.getUnionId());
        }
        // andExcludeEmpty drops the condition when the argument is empty, which makes each of
        // these filters optional.
        cnd.andExcludeEmpty("u.unionid", "=", union);
        cnd.andExcludeEmpty("u.unitid", "=", unit);
        cnd.andExcludeEmpty("u.campusId", "=", campus);
        cnd.andExcludeEmpty("u.sex", "=", sex);
        cnd.andExcludeEmpty("u.personType", "=", personType);
        cnd.andExcludeEmpty("u.userState", "=", userState);
        // The range applies only when Lang.notNull accepts both bounds. It compares the date part
        // of changeTime and is inclusive at both ends, so equal bounds select a single day.
        if (Lang.notNull(changeDateBefore, changeDateEnd)) {
            // the dates are placed into raw SQL, so quotes are escaped first
            cnd.and(new Static(String.format("Date(his.changeTime) >= '%s' and Date(his.changeTime) <= '%s'"
                    , Sqls.escapeSqlFieldValue(changeDateBefore), Sqls.escapeSqlFieldValue(changeDateEnd))));
        }
        cnd.andExcludeEmpty("his.changeType", "=", changeType);
        // changed=true keeps users with a history change, while false or null keeps only users
        // without one, so one call never returns both kinds.
        if (changed != null && changed) {
            cnd.and(new Static("his.changeType is not null"));
        } else {
            cnd.and(new Static("his.changeType is null"));
        }
        sql.setCondition(cnd);

        return memberService.list(pageForm, sql);
    }


    @At
    @ViReturn
    public Object change(MemberChangeRecord record) {
        record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
        // Every record is stamped MEMBER mode and then passes through CREATE plus one audit step
        // fed a passing Audit. The three privileged roles get school origin and the SCHOOL step;
        // everyone else gets union origin and the UNION step.
        if (ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
            record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
            // CREATE.next returns the record the next step works on, so it replaces the request
            // object; the second step's return value is not kept.
            record = MemberChangeAuditHandle.CREATE.next(record, null);
            MemberChangeAuditHandle.SCHOOL.next(record, new Audit().setAuditPass(true));
        } else {
            record.setApplyOrigin(MemberChangeOrigin.UNION.getCode());
            record = MemberChangeAuditHandle.CREATE.next(record, null);
            MemberChangeAuditHandle.UNION.next(record, new Audit().setAuditPass(true));
        }
        return null;
    }

    @At
    @ViReturn
    public Object sendSms(String userid) {
        // A template SMS goes out only when the user has a non-blank mobile, with the username as
        // the @1@ variable; otherwise the call returns null without sending.
        Sys_user user = userService.fetch(userid);
        if (Strings.isNotBlank(user.getMobile())) {
            RCSCloudAPI.sendTplSms("YOUR_SMS_TEMPLATE_ID", user.getMobile(), "@1@=" + user.getUsername(), "");
        }
        return null;
    }

    @At
    @ViReturn
    public Object allIsWelfareMember(@Param("personTypes[]") String[] personTypes) {
        // Both updates share one transaction and must run in this order. First every NORMAL
        // welfare member is reset to NONE, then normal members whose personType is in personTypes
        // become NORMAL. Swapping the two would clear the flags just set.
        Trans.exec(() -> {
            memberService.update(Chain.make("welfareMember", WelfareMemberMode.NONE.getCode())
                    , Cnd.where("welfareMember", "=", WelfareMemberMode.NORMAL.getCode()));
            memberService.update(Chain.make("welfareMember", WelfareMemberMode.NORMAL.getCode())
                    , Cnd.where("member", "=", MemberMode.NORMAL.getCode())
                            .and("personType", "in", personTypes));
        });
        return null;
    }

    @At
    @ViReturn
    public Object userUnitMove(String unitId, @Param("userId[]") String[] userId) {
        // The unit is read before the transaction begins. Its id and unionid are then copied
        // together onto each listed user.
        Sys_unit unit = memberService.dao().fetch(Sys_unit.class, unitId);
        Trans.exec(() -> {
            Chain updateUnitChain = Chain.make("unitid", unit.getId())
                    .add("unionid", unit.getUnionid());
            // One update on sys_user, addressed by table name, covers all given ids.
            memberService.update("sys_user", updateUnitChain, Cnd.where("id", "in", userId));
            // Each moved user gets a UNIT_CHANGE record of school origin already in state 70. Its
            // school audit is marked passed with the batch origin description as opinion, and no
            // audit handle is invoked.
            for (String uid : userId) {
                MemberChangeRecord record = new MemberChangeRecord();
                record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
                record.setType(UserChangeType.UNIT_CHANGE.getCode());
                record.setUserId(uid);
                record.setApplyTime(new Date());
                record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
                record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
                record.setStateId(70);
                Audit audit = new Audit();
                audit.setAuditPass(true);
                audit.setAuditOpinion(MemberOrigin.BATCH.getDescription());
                // The audit is inserted first because its generated id fills schoolAuditId.
                String id = auditService.insert(audit).getId();
                record.setSchoolAuditId(id);
                memberService.insert(record);
            }
        });
        return null;
    }
}
