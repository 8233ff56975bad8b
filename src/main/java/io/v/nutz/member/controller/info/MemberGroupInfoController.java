/*
 * Serves the member group pages: it renders the list view, returns filtered pages of normal
 * members as JSON, exports the same filtered list as an Excel sheet, removes the member role from
 * a user, and copies all normal members into per-year history records. pageData and export both
 * build their query through dataSql, so the listing and the export apply the same filters. That
 * includes limiting callers without the sysadmin, A06 or H03 roles to their own union. archive
 * first clears any history already stored for the year, then inserts fresh copies, so running it
 * twice for one year replaces the earlier copy rather than adding to it.
 */
package io.v.nutz.member.controller.info;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.model.MemberHistory;
import io.v.nutz.member.service.MemberHistoryService;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.AsyncService;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/group/info")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberGroupInfoController {
    @Inject
    private MemberService memberService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private MemberHistoryService memberHistoryService;
    @Inject
    private SysRoleService sysRoleService;
    @Inject
    private AsyncService asyncService;
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/member/info/GroupInfo.html")
    @RequiresPermissions("member.group.person")
    public void index() {}

    /**
     * Builds "SELECT * from user $condition" with one condition per supplied filter, then appends
     * the page form. The array filters are only added when they are non-null and non-empty, and
     * they match with "in". The member flag is always pinned to MemberMode.NORMAL, so users
     * without that flag never appear whatever the other arguments are.
     */
    private Sql dataSql(PageForm pageForm,
                        String unionId,
                        String unitId,
                        String[] personTypes,
                        String[] userStates,
                        String campus,
                        String sex,
                        Integer memberStatus,
                        String position,
                        String jobTitle) {
        Sql sql = Sqls.create("SELECT * from user $condition");

        CndPlus cnd = CndPlus.create();

        cnd.andExcludeEmpty("unionid", "=", unionId);
        cnd.andExcludeEmpty("unitid", "=", unitId);
        if (personTypes != null && personTypes.length > 0) {
            cnd.andExcludeEmpty("personType", "in", personTypes);
        }
        if (userStates != null && userStates.length > 0) {
            cnd.andExcludeEmpty("userState", "in", userStates);
        }
        cnd.andExcludeEmpty("campusName", "=", campus);
        cnd.andExcludeEmpty("sex", "=", sex);
        cnd.andExcludeEmpty("member", "=", MemberMode.NORMAL.getCode());
        cnd.andExcludeEmpty("memberStatus", "=", memberStatus);
        // position and jobTitle are applied only when they are not blank, and they match with LIKE
        // rather than equality, unlike the other text filters.
        if (Strings.isNotBlank(position)) {
            cnd.where().andLike("position", position);
        }
        if (Strings.isNotBlank(jobTitle)) {
            cnd.where().andLike("jobTitle", jobTitle);
        }
        // Callers without any of sysadmin, A06 or H03 always get an extra unionid condition set to
        // their own union. It is combined with any unionId the caller passed, so asking for a
        // different union returns no rows instead of widening the scope.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        // The page form's own condition is added last, after every filter, so it operates on the
        // fully filtered set.
        cnd.and(pageForm);
        sql.setCondition(cnd);
        return sql;
    }

    /**
     * Counts the history rows stored for one year. It is exposed as an action and is also used by
     * archive to decide whether that year needs clearing.
     */
    @At
    public Integer getMemberHistoryNum(Integer year) {
        return memberHistoryService.count(Cnd.where("year", "=", year));
    }

    @At
    @RequiresRoles(value = {"sysadmin", "A06", "H03"}, logical = Logical.OR)
    public Object archive(Integer year) {
        try {
            // Reads every sys_user row whose member flag is the normal code and maps each row
            // directly onto a MemberHistory, so the history entity takes the user's column values
            // as they are.
            List<MemberHistory> members = memberHistoryService.listEntity(
                    Sqls.create("SELECT * from sys_user where member = @memberType").setParam(
                            "memberType",
                            MemberMode.NORMAL.getCode()));

            Integer memberHistoryNum = getMemberHistoryNum(year);
            // Existing rows for the year are cleared only when the count is above zero. This
            // happens before the inserts, so a year holds only the latest archive.
            if (memberHistoryNum > 0) {
                memberHistoryService.clear(Cnd.where("year", "=", year));
            }
            // For each copied row, the user's id is moved into userId and a new UU32 id is
            // generated. Without this, the history insert would reuse the user id as its key, and
            // the same user could not be archived for a second year.
            asyncService.exe2(members, item -> {
                MemberHistory member = (MemberHistory) item;
                member.setUserId(member.getId());
                member.setId(R.UU32());
                member.setYear(year);
                memberHistoryService.insert(member);
            });
        } catch (Exception e) {
            return Result.error("备份失败");
        }

        return Result.success("备份成功");
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm,
                           String unionId,
                           String unitId,
                           String[] personTypes,
                           String[] userStates,
                           String campus,
                           String sex,
                           Integer memberStatus,
                           String position,
                           String jobTitle) {
        // The same pageForm goes both into the SQL condition built by dataSql and into
        // memberService.list, which receives the finished query.
        return memberService.list(pageForm,
                                  dataSql(pageForm,
                                          unionId,
                                          unitId,
                                          personTypes,
                                          userStates,
                                          campus,
                                          sex,
                                          memberStatus,
                                          position,
                                          jobTitle));
    }

    @At
    @ViReturn
    @RequiresPermissions("member.group.person")
    public Object delete(String userId) {
        // Refuses users that sysUserService.inOwnUnion rejects for the caller; otherwise the
        // member role is removed and null is returned.
        if (!sysUserService.inOwnUnion(userId)) {
            return Result.error("只能操作本工会的人员");
        }
        UserMode.removeMemberRole(userId);
        return null;
    }

    @At
    @Ok("void")
    @RequiresAuthentication
    public void export(HttpServletResponse response,
                       String props,
                       PageForm pageForm,
                       String unionId,
                       String unitId,
                       String personTypes,
                       String userStates,
                       String campus,
                       String sex,
                       Integer memberStatus,
                       String position,
                       String jobTitle) throws IOException {
        // The response headers and the file name are set before any rows are queried, so they are
        // in place before the workbook is written to the output stream.
        ViTool.excelResponse(response, "会员名单.xls");

        List<ExportEntityUser> members = memberService.listEntity(dataSql(pageForm,
                                                                          unionId,
                                                                          unitId,
                                                                          Json.fromJsonAsArray(String.class,
                                                                                               personTypes),
                                                                          Json.fromJsonAsArray(String.class,
                                                                                               userStates),
                                                                          campus,
                                                                          sex,
                                                                          memberStatus,
                                                                          position,
                                                                          jobTitle),
                                                                  ExportEntityUser.class);

        // The workbook is built with default ExportParams from the ExcelExportUtil annotations on
        // ExportEntityUser, then written straight to the response stream.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(),
                                                        ExportEntityUser.class,
                                                        members);
        workbook.write(response.getOutputStream());
    }

    /**
     * Row shape for the Excel export: listEntity fills it from the query columns, and each field
     * annotated with Excel becomes one sheet column with that header name and width 30. Lombok
     * Data supplies the accessors.
     */
    @Data
    public static class ExportEntityUser {

        @Excel(name = "所属单位代码", width = 30)
        private String unitCode;

        @Excel(name = "所属单位名称", width = 30)
        private String unitName;

        @Excel(name = "工号", width = 30)
        private String loginname;

        @Excel(name = "姓名", width = 30)
        private String username;

        @Excel(name = "性别", width = 30)
        private String sex;

        @Excel(name = "出生日期", width = 30)
        private String birthday;

        @Excel(name = "联系电话", width = 30)
        private String mobile;

        @Excel(name = "身份证号", width = 30)
        private String idcard;

        @Excel(name = "人员类型", width = 30)
        private String personType;

        @Excel(name = "在职状态", width = 30)
        private String userState;

        @Excel(name = "部门工会代码", width = 30)
        private String unioncode;

        @Excel(name = "部门工会名称", width = 30)
        private String unionname;

    }
}
