/*
 * Supports making members in batches: a paged list shows users who are not yet members, and
 * joinMemberFamily turns selected users into members. The listing builds a CndPlus condition for a
 * raw SQL query over `user` and pages it through memberService.list. Joining first checks the ids
 * with sysUserService.inOwnUnion. It then adds the member role in one transaction and records one
 * pre-approved RESTORE change per user, each with its own passed Audit.
 */
package io.v.nutz.member.controller.info;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.service.AsyncService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

/**
 * 批量生成成员
 */
@At("/platform/member/info/batchMake")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberBatchMakeController {

    @Inject
    private MemberService memberService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private AuditService auditService;
    @Inject
    private AsyncService asyncService;

    @At(value = {""})
    @Ok("beetl:/platform/member/info/BatchMake.html")
    @RequiresPermissions("member.info.batchMake")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String unionId, String unitId,
                           String personType, String userState, Integer memberStatus, String campus) {
        Sql sql = Sqls.create("SELECT * from `user` $condition");
        CndPlus cnd = CndPlus.create();
        // A user counts as a non-member when the member column equals NONE or is null. Cnd.exps
        // groups this OR, so it does not absorb the filters ANDed after it.
        cnd.and(Cnd.exps("member", "=", MemberMode.NONE.getCode())
                .or("member", "is", null));
        cnd.andExcludeEmpty("unionid", "=", unionId);
        cnd.andExcludeEmpty("unitid", "=", unitId);
        cnd.andExcludeEmpty("personType", "=", personType);
        cnd.andExcludeEmpty("userState", "=", userState);
        // The campus argument is matched against campusName, not an id.
        cnd.andExcludeEmpty("campusName", "=", campus);
        cnd.andExcludeEmpty("memberStatus", "=", memberStatus);
        // Callers without these roles see only users of their own union.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }
        cnd.and(pageForm);
        // Rows are ordered by unionid ascending.
        cnd.asc("unionid");
        sql.setCondition(cnd);

        return memberService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("member.info.batchMake")
    public Object joinMemberFamily(String[] userIds) {
        // If inOwnUnion rejects the ids, the request returns an error Result before anything is
        // written.
        if (!sysUserService.inOwnUnion(userIds)) {
            return Result.error("只能操作本工会的人员");
        }
        Trans.exec(() -> {
            // The member role is added to all ids at once, then one record is written per user.
            UserMode.addMemberRole(userIds);
            for (String v : userIds) {
                // Each record is a MEMBER-mode RESTORE change of school origin already in state
                // 70. Its passed audit carries the batch origin description as opinion and is
                // inserted first so its id can fill schoolAuditId.
                MemberChangeRecord record = new MemberChangeRecord();
                record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
                record.setType(UserChangeType.RESTORE.getCode());
                record.setUserId(v);
                record.setApplyTime(new Date());
                record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
                record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
                record.setStateId(70);
                Audit audit = new Audit();
                audit.setAuditPass(true);
                audit.setAuditOpinion(MemberOrigin.BATCH.getDescription());
                String id = auditService.insert(audit).getId();
                record.setSchoolAuditId(id);
                // The record is inserted through sysUserService, unlike the unit move, which uses
                // memberService.
                sysUserService.insert(record);
            }
        });
        return null;
    }
}
