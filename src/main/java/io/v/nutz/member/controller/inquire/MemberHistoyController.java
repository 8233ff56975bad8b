/*
 * Serves the member-history page and a paged query over member_history rows, each joined to its
 * unit name and that unit's union name. pageData turns each optional request filter into a
 * condition that fills the $condition placeholder. The UserHistory service then pages the result
 * using the form's page number and size.
 */
package io.v.nutz.member.controller.inquire;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.data.model.UserHistory;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/inquire/history")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberHistoyController {
    /**
     * Bound by the IoC name UserHistory, so a bean registered under that name must exist.
     */
    @Inject("UserHistory")
    private ViService<UserHistory> userHistoryViService;

    @At("")
    @Ok("beetl:/platform/member/inquire/History.html")
    @RequiresPermissions(value = {"member.inquire.History"})
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions(value = {"member.inquire.History"})
    public Object pageData(PageForm pageForm,Integer year, String unionId, String unitId, String personType, String userState, Integer memberStatus){
        // The union is reached through the unit, not directly from the history row. A filter on
        // unin.id therefore matches rows whose unit belongs to that union.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "\tu.*,\n" +
                "\tunit.`name` unitname,\n" +
                "\tunin.unionname\n" +
                "FROM\n" +
                "\t`member_history` u\n" +
                "\tLEFT JOIN sys_unit unit ON unit.id = u.unitid\n" +
                "\tLEFT JOIN sys_union unin ON unin.id = unit.unionid $condition\n");
        CndPlus cnd = CndPlus.create();
        cnd.andExcludeEmpty("unin.id", "=", unionId);
        cnd.andExcludeEmpty("unit.id", "=", unitId);
        cnd.andExcludeEmpty("u.year", "=", year);
        cnd.andExcludeEmpty("u.personType", "=", personType);
        cnd.andExcludeEmpty("u.userState", "=", userState);
        cnd.andExcludeEmpty("u.memberStatus", "=", memberStatus);
        cnd.and(pageForm);
        // Descending unit name is the only ordering this method adds, and it is applied after the
        // page form's own conditions.
        cnd.desc("unit.name");
        sql.setCondition(cnd);
        return userHistoryViService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
