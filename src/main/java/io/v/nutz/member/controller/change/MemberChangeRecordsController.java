/*
 * Lists member change records for the records page and attaches each record's union and school
 * Audit objects. The filter is built in CndPlus and handed to memberService.memberChangeRecords
 * for the paged query. The returned NutMap rows are then enriched in place before the Pagination
 * is returned.
 */
package io.v.nutz.member.controller.change;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 成员申请异动记录
 */
@At("/platform/member/change/records")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberChangeRecordsController {

    @Inject
    private MemberService memberService;
    @Inject(value = "MemberChangeRecord")
    private ViService<MemberChangeRecord> recordViService;
    @Inject(value = "Audit")
    private ViService<Audit> auditViService;

    @At(value = {""})
    @Ok("beetl:/platform/member/change/Records.html")
    @RequiresPermissions("member.change.records")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String unionId, String unitId,
                           String userType, Integer changeType, Integer applyOrigin) {
        CndPlus cnd = CndPlus.create();
        // Requests a descending applyTime default sort before pageForm is added to the condition.
        pageForm.defaultSortDesc("mcr.applyTime");
        cnd.and(pageForm);
        // Only MEMBER-mode records are listed; the filters after this one are skipped when their
        // argument is empty.
        cnd.and("mcr.recordMode", "=", MemberChangeRecordMode.MEMBER.getCode());
        cnd.andExcludeEmpty("u.unionid", "=", unionId);
        cnd.andExcludeEmpty("u.unitId", "=", unitId);
        cnd.andExcludeEmpty("u.personType", "=", userType);
        cnd.andExcludeEmpty("mcr.type", "=", changeType);
        cnd.andExcludeEmpty("mcr.applyOrigin", "=", applyOrigin);
        // Without one of these roles, results are confined to the caller's own union whatever
        // unionId was sent.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
            cnd.and("u.unionid", "=", Vi.getUnionId());
        }
        Pagination pagination = memberService.memberChangeRecords(pageForm, cnd);
        List<NutMap> list = pagination.getList();
        // Each row costs two audit lookups, by unionAuditId and by schoolAuditId, so N rows add 2N
        // queries. Results are stored as unionAudit and schoolAudit in the same maps the
        // Pagination returns.
        list.forEach(v -> {
            v.setv("unionAudit", auditViService.fetch(Cnd.where("id", "=", v.getString("unionAuditId"))));
            v.setv("schoolAudit", auditViService.fetch(Cnd.where("id", "=", v.getString("schoolAuditId"))));
        });
        return pagination;
    }
}
