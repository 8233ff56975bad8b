/*
 * Serves the member analysis page and its data: yearly member counts per union (sys_union) or per
 * unit (sys_unit), returned as JSON rows or as an .xls download. Each handler fills a raw SQL
 * template with @lastYear and @currentYear, and passes a Cnd that becomes the $condition WHERE and
 * ORDER BY. It runs the query through memberService.listMap and then derives totals from the
 * Chinese-aliased count columns. Callers without the sysadmin, A06 or H03 role only get rows
 * matching Vi.getUnionId(). Every path drops rows whose current member count is zero.
 */
package io.v.nutz.member.controller.inquire;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.util.ViTool;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

/**
 * Title:会员分析
 */
@At("/platform/member/inquire/analysis")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberAnalysisController {

    /**
     * Injected by Nutz IoC; every handler uses it only to run the built Sql and get one NutMap per
     * row.
     */
    @Inject
    private MemberService memberService;

    /**
     * Renders the page and is the only handler here that needs the member.inquire.analysis
     * permission; the data and export handlers rely on the class-level authentication check alone.
     */
    @At("")
    @Ok("beetl:/platform/member/inquire/Analysis.html")
    @RequiresPermissions("member.inquire.analysis")
    public void index() {
    }

    /**
     * 按部门工会分析
     *
     * @param unionId     工会id
     * @param currentYear 当前年度
     */
    @At
    @ViReturn
    public Object pageData(String unionId, Integer currentYear) {
        // Inline copy of the union query whose transfer aliases say 我工会 rather than 我单位 as in
        // UNIONSQL, so the lambda below must read the 我工会 keys. In and out transfers only count
        // records where the unit changed, so a move between two units of the same union counts
        // once in each column for that union. Joined and left counts match on the user's present
        // unionid in the user table, not a value stored on the record.
        String sqlSource = "SELECT\n" +
                "\tgh.id,\n" +
                "\tgh.unioncode as unionCode,\n" +
                "\tgh.unionname as unionName,\n" +
                "\t( SELECT count( 1 ) FROM member_his WHERE `year` = @lastYear AND unionid = gh.id ) AS '往年会员人数',\n" +
                "\t( SELECT count( 1 ) FROM member_change_record WHERE currentUnionId = gh.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动变动到我工会人数',\n" +
                "\t( SELECT count( 1 ) FROM member_change_record WHERE originUnionId = gh.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动我工会减少人数',\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tcount( 1 )\n" +
                "\tFROM\n" +
                "\t\tmember_change_record mcr\n" +
                "\t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
                "\tWHERE\n" +
                "\t\tmcr.`type` IN ( 2, 7 )\n" +
                "\t\tAND u.unionid = gh.id\n" +
                "\t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
                "\t) AS '新入职、恢复人数',\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tcount( 1 )\n" +
                "\tFROM\n" +
                "\t\tmember_change_record mcr\n" +
                "\t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
                "\tWHERE\n" +
                "\t\tmcr.`type` IN ( 3, 4, 5, 6, 8 )\n" +
                "\t\tAND u.unionid = gh.id\n" +
                "\t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
                "\t) AS '离职、去世、退休、开除、退会人数',\n" +
                "\t\t(select count(1) from `user` where member = 1 and unionid = gh.id) as currentYearMemberNum\n" +
                "FROM\n" +
                "\tsys_union gh\n" +
                "$condition\n";
        // $condition is replaced by the Cnd set below, while @lastYear and @currentYear are bound
        // as parameters.
        Sql sql = Sqls.create(sqlSource);
        Cnd cnd = Cnd.NEW();
        // Without one of these roles, the result is narrowed to the single union matching
        // Vi.getUnionId().
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
            //当前工会的id
            cnd.and("gh.id", "=", Vi.getUnionId());
        }
        // Cnd keeps WHERE terms and ORDER BY apart, so adding the sort before or after the filter
        // gives the same SQL, as pageData2 shows.
        cnd.asc("gh.unioncode");
        sql.setCondition(cnd);
        // currentYear must not be null, since unboxing it for the subtraction would throw a
        // NullPointerException.
        sql.setParam("lastYear", currentYear - 1);
        sql.setParam("currentYear", currentYear);
        // Each row holds the alias keys from the query, which the loop copies under English names
        // for the page.
        List<NutMap> list = memberService.listMap(sql);
        list.forEach(v -> {
            v.put("lastYearMemberNum", v.getInt("往年会员人数"));
            v.put("newResetMemberNum", v.getInt("新入职、恢复人数"));
            v.put("memberUnitChangeNumIn", v.getInt("校内异动变动到我工会人数"));
            v.put("memberUnitChangeNumOut", v.getInt("校内异动我工会减少人数"));
            //新增会员人数
            int newMemberNum = v.getInt("校内异动变动到我工会人数") + v.getInt("新入职、恢复人数");
            v.put("newMemberNum", newMemberNum);
            // 减少人数：校内转出 + 离职、去世、退休等
            int reduceMemberNum = v.getInt("校内异动我工会减少人数") + v.getInt("离职、去世、退休、开除、退会人数");
            // Worked example: 3 transferred in plus 2 joined gives newMemberNum 5; 1 transferred
            // out plus 4 left gives reduceMemberNum 5.
            v.put("reduceMemberNum", reduceMemberNum);
            v.put("reduceOtherNum", v.getInt("离职、去世、退休、开除、退会人数"));
        });
        // currentYearMemberNum counts users with member = 1 now, whatever currentYear is, so a
        // union with changes this year but no current members is still dropped.
        return list.stream().filter(v -> v.getInt("currentYearMemberNum") != 0).collect(Collectors.toList());
    }

    /**
     * 按单位分析
     *
     * @param unitId      单位id
     * @param currentYear 当前年度
     */
    @At
    @ViReturn
    public Object pageData2(String unitId, Integer currentYear) {
        // UNITSQL groups by sys_unit and names its transfer columns with 我单位, which the lambda
        // below reads.
        Sql sql = Sqls.create(UNITSQL);
        Cnd cnd = Cnd.NEW();
        cnd.asc("dw.unitcode");
        // Non-privileged callers see only units whose unionid matches Vi.getUnionId(); the sort
        // added above still applies.
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
            cnd.and("dw.unionid", "=", Vi.getUnionId());
        }
        sql.setCondition(cnd);
        sql.setParam("lastYear", currentYear - 1);
        sql.setParam("currentYear", currentYear);
        List<NutMap> list = memberService.listMap(sql);
        list.forEach(v -> {
            v.put("lastYearMemberNum", v.getInt("往年会员人数"));
            v.put("newResetMemberNum", v.getInt("新入职、恢复人数"));
            v.put("memberUnitChangeNumIn", v.getInt("校内异动变动到我单位人数"));
            v.put("memberUnitChangeNumOut", v.getInt("校内异动我单位减少人数"));
            int newMemberNum = v.getInt("校内异动变动到我单位人数") + v.getInt("新入职、恢复人数");
            v.put("newMemberNum", newMemberNum);
            // 减少人数：校内转出 + 离职、去世、退休等
            int reduceMemberNum = v.getInt("校内异动我单位减少人数") + v.getInt("离职、去世、退休、开除、退会人数");
            v.put("reduceMemberNum", reduceMemberNum);
            v.put("reduceOtherNum", v.getInt("离职、去世、退休、开除、退会人数"));
        });
        // Same zero-member filter as pageData, applied after the derived fields are added.
        return list.stream().filter(v -> v.getInt("currentYearMemberNum") != 0).collect(Collectors.toList());
    }

    /**
     * 导出
     */
    @At
    @Ok("void")
    @Fail("http:500")
    public void doExport(HttpServletResponse response, String searchType, Integer currentYear, String unionId, String unitId) {
        // Only the exact text 按单位分析 picks the unit query; a null searchType throws here.
        Sql sql = Sqls.create(searchType.equals("按单位分析") ? UNITSQL : UNIONSQL);
        sql.setParam("lastYear", currentYear - 1);
        sql.setParam("currentYear", currentYear);
        Cnd cnd = Cnd.NEW();
        // Optional unitId narrows to one unit; the role restriction is added on top, so both
        // conditions must hold.
        if (searchType.equals("按单位分析")) {
            if (Strings.isNotBlank(unitId)) {
                cnd.and("dw.id", "=", unitId);
            }
            if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
                cnd.and("dw.unionid", "=", Vi.getUnionId());
            }
            cnd.asc("dw.unitcode");
        }
        // Any other searchType reads the union query, so it gets the union conditions. A requested
        // unionId and the role-based union id are combined with AND, so asking for another union
        // yields no rows for a restricted caller.
        if (!searchType.equals("按单位分析")) {
            if (Strings.isNotBlank(unionId)) {
                cnd.and("gh.id", "=", unionId);
            }
            //其他角色只能看到本工会
            if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06", "H03"))) {
                cnd.and("gh.id", "=", Vi.getUnionId());
            }
            cnd.asc("gh.unioncode");
        }
        sql.setCondition(cnd);

        // Rows are filtered before labels and totals are built, so the total row sums only the
        // exported rows.
        List<NutMap> list = memberService.listMap(sql).stream().filter(v -> v.getInt("currentYearMemberNum") != 0).collect(Collectors.toList());

        // Copies values under the Chinese header names used as column keys. Both UNITSQL and
        // UNIONSQL use the 我单位 aliases, so one set of key reads serves both modes.
        list.forEach(v -> {
            if (searchType.equals("按部门工会分析")) {
                v.put("部门工会代码", v.getString("unionCode"));
                v.put("部门工会名称", v.getString("unionName"));
            } else {
                v.put("单位代码", v.getString("unitCode"));
                v.put("单位名称", v.getString("unitName"));
            }
            // 往年会员人数 counts member_his rows for currentYear minus one, used here as the
            // start-of-year figure.
            v.put("年初数量", v.getInt("往年会员人数"));
            //新增人数
            int newMemberNum = v.getInt("校内异动变动到我单位人数") + v.getInt("新入职、恢复人数");
            v.put("新增人数", newMemberNum);
            v.put("新入职（恢复）", v.getInt("新入职、恢复人数"));
            v.put("校内转入", v.getInt("校内异动变动到我单位人数"));
            // 减少人数：校内转出 + 离职、去世、退休等
            int reduceMemberNum = v.getInt("校内异动我单位减少人数") + v.getInt("离职、去世、退休、开除、退会人数");
            v.put("减少人数", reduceMemberNum);
            v.put("校内转出", v.getInt("校内异动我单位减少人数"));
            v.put("其他（离职）", v.getInt("离职、去世、退休、开除、退会人数"));
            v.put("当前数量", v.getInt("currentYearMemberNum"));
        });
        //合计行
        NutMap sumMap = new NutMap() {{
            // The total row puts 合计 in the name column and an empty string in the code column,
            // keyed by the same names as the data rows for the chosen mode.
            put(searchType.equals("按部门工会分析") ? "部门工会名称" : "单位名称", "合计");
            put(searchType.equals("按部门工会分析") ? "部门工会代码" : "单位代码", "");
            // Each total sums the derived values already stored on the rows, so it matches the sum
            // of the visible cells; with no rows every total is 0.
            put("年初数量", list.stream().mapToInt(v -> v.getInt("年初数量")).sum());
            put("新增人数", list.stream().mapToInt(v -> v.getInt("新增人数")).sum());
            put("新入职（恢复）", list.stream().mapToInt(v -> v.getInt("新入职（恢复）")).sum());
            put("校内转入", list.stream().mapToInt(v -> v.getInt("校内转入")).sum());
            put("减少人数", list.stream().mapToInt(v -> v.getInt("减少人数")).sum());
            put("校内转出", list.stream().mapToInt(v -> v.getInt("校内转出")).sum());
            put("其他（离职）", list.stream().mapToInt(v -> v.getInt("其他（离职）")).sum());
            put("当前数量", list.stream().mapToInt(v -> v.getInt("当前数量")).sum());
        }};
        // Appended last so the total appears as the final sheet row.
        list.add(sumMap);
        List<ExcelExportEntity> entityList = new ArrayList<>();
        if (searchType.equals("按部门工会分析")) {
            // Each ExcelExportEntity uses the header text as its map key with width 20, so column
            // order follows this list: code, name, then the eight counts.
            entityList.add(new ExcelExportEntity("部门工会代码", "部门工会代码", 20));
            entityList.add(new ExcelExportEntity("部门工会名称", "部门工会名称", 20));
        } else {
            entityList.add(new ExcelExportEntity("单位代码", "单位代码", 20));
            entityList.add(new ExcelExportEntity("单位名称", "单位名称", 20));
        }
        // Must match the keys written in the loop above, or the column comes out empty.
        String[] excelNames = Lang.array("年初数量", "新增人数", "新入职（恢复）", "校内转入", "减少人数", "校内转出", "其他（离职）", "当前数量");
        for (String excelName : excelNames) {
            entityList.add(new ExcelExportEntity(excelName, excelName, 20));
        }

        // The response is prepared by ViTool.excelResponse before the workbook is written to the
        // output stream; any exception from these steps is passed on, and the client gets an error status.
        try {
            ViTool.excelResponse(response, "会员分析.xls");
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, list);
            // ExportParams is left at its defaults, and list already holds the data rows plus the
            // total row.
            workbook.write(response.getOutputStream());
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Per-unit counts shared by pageData2 and the unit export. Its transfer checks use
     * currentUnitId and originUnitId directly, and the joined and left counts use the user's
     * present unitid.
     */
    private static final String UNITSQL = "SELECT\n" +
            "    \tdw.id,\n" +
            "    \tdw.unitcode as unitCode,\n" +
            "    \tdw.`name` as unitName,\n" +
            "    \t( SELECT count( 1 ) FROM member_his WHERE `year` = @lastYear AND unitid = dw.id ) AS '往年会员人数',\n" +
            "    \t( SELECT count( 1 ) FROM member_change_record WHERE currentUnitId = dw.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动变动到我单位人数',\n" +
            "    \t( SELECT count( 1 ) FROM member_change_record WHERE originUnitId = dw.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动我单位减少人数',\n" +
            "    \t(\n" +
            "    \tSELECT\n" +
            "    \t\tcount( 1 )\n" +
            "    \tFROM\n" +
            "    \t\tmember_change_record mcr\n" +
            "    \t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
            "    \tWHERE\n" +
            "    \t\tmcr.`type` IN ( 2, 7 )\n" +
            "    \t\tAND u.unitid = dw.id\n" +
            "    \t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
            "    \t) AS '新入职、恢复人数',\n" +
            "    \t(\n" +
            "    \tSELECT\n" +
            "    \t\tcount( 1 )\n" +
            "    \tFROM\n" +
            "    \t\tmember_change_record mcr\n" +
            "    \t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
            "    \tWHERE\n" +
            "    \t\tmcr.`type` IN ( 3, 4, 5, 6, 8 )\n" +
            "    \t\tAND u.unitid = dw.id\n" +
            "    \t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
            "    \t) AS '离职、去世、退休、开除、退会人数',\n" +
            "    \t\t(select count(1) from `user` where member = 1 and unitid = dw.id) as currentYearMemberNum\n" +
            "    FROM\n" +
            "    \tsys_unit dw\n" +
            "    $condition\n";


    /**
     * Per-union counts used only by doExport; apart from alias text and indentation it matches the
     * inline query in pageData, with transfer aliases written as 我单位 so the export reads the same
     * keys in both modes.
     */
    private static final String UNIONSQL = "SELECT\n" +
            "    \tgh.id,\n" +
            "    \tgh.unioncode as unionCode,\n" +
            "    \tgh.unionname as unionName,\n" +
            "    \t( SELECT count( 1 ) FROM member_his WHERE `year` = @lastYear AND unionid = gh.id ) AS '往年会员人数',\n" +
            "    \t( SELECT count( 1 ) FROM member_change_record WHERE currentUnionId = gh.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动变动到我单位人数',\n" +
            "    \t( SELECT count( 1 ) FROM member_change_record WHERE originUnionId = gh.id AND currentUnitId != originUnitId AND YEAR ( applyTime ) = @currentYear ) AS '校内异动我单位减少人数',\n" +
            "    \t(\n" +
            "    \tSELECT\n" +
            "    \t\tcount( 1 )\n" +
            "    \tFROM\n" +
            "    \t\tmember_change_record mcr\n" +
            "    \t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
            "    \tWHERE\n" +
            "    \t\tmcr.`type` IN ( 2, 7 )\n" +
            "    \t\tAND u.unionid = gh.id\n" +
            "    \t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
            "    \t) AS '新入职、恢复人数',\n" +
            "    \t(\n" +
            "    \tSELECT\n" +
            "    \t\tcount( 1 )\n" +
            "    \tFROM\n" +
            "    \t\tmember_change_record mcr\n" +
            "    \t\tLEFT JOIN `user` u ON u.id = mcr.userId\n" +
            "    \tWHERE\n" +
            "    \t\tmcr.`type` IN ( 3, 4, 5, 6, 8 )\n" +
            "    \t\tAND u.unionid = gh.id\n" +
            "    \t\tAND YEAR ( mcr.applyTime ) = @currentYear\n" +
            "    \t) AS '离职、去世、退休、开除、退会人数',\n" +
            "    \t\t(select count(1) from `user` where member = 1 and unionid = gh.id) as currentYearMemberNum\n" +
            "    FROM\n" +
            "    \tsys_union gh\n" +
            "    $condition\n";

}
