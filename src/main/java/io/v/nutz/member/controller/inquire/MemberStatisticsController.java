/*
 * Produces per-union and per-unit member statistics (age bands, sex split and totals), returned as
 * JSON lists or as an Excel download. Each action copies one of the two SQL templates and fills
 * its text variables for the table, person-type and year filters. It then attaches a CndPlus that
 * supplies the WHERE and ORDER BY in place of $condition. Callers without the sysadmin, A06 or H03
 * role are confined to the union from Vi.getUnionId(). doExport runs the same query as pageData or
 * pageData1, appends a totals row and streams the workbook into the response.
 */
package io.v.nutz.member.controller.inquire;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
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

@At("/platform/member/inquire/statistics")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberStatisticsController {
    @Inject
    private SysUserService sysUserService;
    @At("")
    @Ok("beetl:/platform/member/inquire/Statistics.html")
    @RequiresPermissions(value = {"member.inquire.Statistics"})
    public void index(){}
    /**
     * Builds one row per union, where each column is a correlated count over $table limited to
     * member = 1 and that union. Age is whole years from birthday to today, so the bands are
     * contiguous: 40 falls in smallForty, 41 to 50 in smallFifty, 51 to 55 in smallFiftyFive, and
     * 56 and over in smallFiftyFive2. $personCnd and $yearCnd are text fragments that callers set
     * only when those filters apply.
     */
    private String unionSql = "" +
            "  SELECT\n" +
            "        un.id,\n" +
            "    \tun.unioncode AS unionCode,\n" +
            "    \tunionName,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1 AND un.id = unionid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=40 $personCnd $yearCnd) AS smallForty,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unionid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>=41 AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=50 $personCnd $yearCnd) AS smallFifty,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unionid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>=51 AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=55 $personCnd $yearCnd) AS smallFiftyFive,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unionid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>55 $personCnd $yearCnd) AS smallFiftyFive2,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unionid $personCnd $yearCnd) TotalNumber,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND sex = '男'  AND un.id = unionid $personCnd $yearCnd) maleMember,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND sex = '女'  AND un.id = unionid $personCnd $yearCnd) femaleMember\n" +
            "    FROM\n" +
            "    \tsys_union un\n" +
            "    $condition\n";
    /**
     * Gives the same columns per unit, matched on unitid, over the same $table as unionSql.
     */
    private String unitSql = "" +
            " SELECT\n" +
            "        un.id,\n" +
            "    \tun.unitcode AS unitCode,\n" +
            "    \t`name` AS unitName,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1 AND un.id = unitid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=40 $personCnd $yearCnd) AS smallForty,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unitid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>=41 AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=50 $personCnd $yearCnd) AS smallFifty,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unitid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>=51 AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())<=55 $personCnd $yearCnd) AS smallFiftyFive,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unitid AND TIMESTAMPDIFF (YEAR,birthday,CURDATE())>55 $personCnd $yearCnd) AS smallFiftyFive2,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND un.id = unitid $personCnd $yearCnd) TotalNumber,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND sex = '男'  AND un.id = unitid $personCnd $yearCnd) maleMember,\n" +
            "    \t( SELECT COUNT( 1 ) FROM $table where member = 1  AND sex = '女'  AND un.id = unitid $personCnd $yearCnd) femaleMember\n" +
            "    FROM\n" +
            "    \tsys_unit un\n" +
            "    $condition\n";

    // escapes each person type so it can be inlined inside a quoted SQL list
    private String joinPersonTypes(String[] personTypes) {
        // Each non-null value is escaped; nulls stay null, and StringUtils.join renders them as
        // empty strings. Joining with ',' leaves the outer quotes to the caller: {"A","B"} becomes
        // A','B, which the caller wraps as ('A','B').
        String[] escaped = new String[personTypes.length];
        for (int i = 0; i < personTypes.length; i++) {
            escaped[i] = personTypes[i] == null ? null : Sqls.escapeSqlFieldValue(personTypes[i]).toString();
        }
        return StringUtils.join(escaped, "','");
    }

    @At
    public Object pageData(String[] personTypes, String unionId, Integer year) {
        // Compared with the requested year to choose between live data and history.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(unionSql);
        // Without one of these roles, rows are limited to the caller's own union.
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06","H03"))) {
            cnd.and("un.id", "=", Vi.getUnionId());
        }
        cnd.andEX("un.id", "=", unionId);

        if (personTypes != null && personTypes.length>0) {
            sql.setVar("personCnd", "and personType in ('"+joinPersonTypes(personTypes)+"')");
        }
        // A year equal to the current one adds no year filter, because those figures come from the
        // live table.
        if (year != null && year!=currentYear) {
            sql.setVar("yearCnd", "and year="+year);
        }
        // A null or current year reads `user`; any other year reads `member_his`, and yearCnd
        // keeps only that year's rows. For example, with current year Y and year Y-2, the query
        // reads member_his with and year=Y-2.
        sql.setVar("table",year==null||year==currentYear?"`user`":"`member_his`");
        cnd.asc("un.unioncode");
        sql.setCondition(cnd);
        return sysUserService.listMap(sql);
    }

    @At
    public Object pageData1(String[] personTypes, String unitId, Integer year) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(unitSql);
        // Here the restriction is on each unit's parent union, so a user without those roles sees
        // every unit of their own union.
        if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06","H03"))) {
            cnd.and("un.unionid", "=", Vi.getUnionId());
        }
        // Only level-2 units are listed, and the unit coded 000 is always left out.
        cnd.and("unitlevel", "=", 2).and("unitcode", "!=", "000");
        cnd.andEX("un.id", "=", unitId);
        if (personTypes != null && personTypes.length>0) {
            sql.setVar("personCnd", "and personType in ('"+joinPersonTypes(personTypes)+"')");
        }
        if (year != null &&  year!=currentYear) {
            sql.setVar("yearCnd", "and year="+year);
        }
        sql.setVar("table",year==null||year==currentYear?"`user`":"`member_his`");
        cnd.asc("un.unitcode");
        sql.setCondition(cnd);
        return sysUserService.listMap(sql);
    }

    @At
    @Ok("void")
    @Fail("http:500")
    public void doExport(boolean union,Integer year, String unionId, String unitId, String[] personTypes, HttpServletResponse response) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        CndPlus cndPlus = CndPlus.create();
        // The union flag picks the template here and, further down, the code column used for
        // sorting and for the totals label.
        Sql sql = Sqls.create(union?unionSql:unitSql);
        if (union) {
            if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06","H03"))) {
                cndPlus.and("un.id", "=", Vi.getUnionId());
            }
            if (Strings.isNotBlank(unionId)) {
                // A non-blank unionId narrows the rows further, on top of any role restriction.
                cndPlus.andEX("un.id", "=", unionId);
            }
        }else {
            cndPlus.and("unitlevel", "=", 2).and("unitcode", "!=", "000");
            if (!ShiroUtil.hasAnyRoles(Lang.array("sysadmin", "A06","H03"))) {
                cndPlus.and("un.unionid", "=", Vi.getUnionId());
            }
            if (Strings.isNotBlank(unitId)) {
                cndPlus.andEX("un.id", "=", unitId);
            }
        }
        if (personTypes != null && personTypes.length>0) {
            sql.setVar("personCnd", "and personType in ('"+joinPersonTypes(personTypes)+"')");
        }
        if (year != null && year!=currentYear) {
            sql.setVar("yearCnd", "and year="+year);
        }
        cndPlus.asc(union?"un.unioncode":"un.unitcode");
        sql.setCondition(cndPlus);
        sql.setVar("table",year==null||year==currentYear?"`user`":"`member_his`");
        List<NutMap> memberList = sysUserService.listMap(sql);
        // Sums each numeric column over the query rows and puts 合计 in the code column; with no
        // rows, every sum is 0. The name column is left unset, so that cell stays empty on the
        // totals line.
        NutMap sumMap = new NutMap() {
            {
                addv(union?"unionCode":"unitCode", "合计");
                addv("TotalNumber", memberList.stream().mapToInt(v -> v.getInt("TotalNumber")).sum());
                addv("maleMember", memberList.stream().mapToInt(v -> v.getInt("maleMember")).sum());
                addv("femaleMember", memberList.stream().mapToInt(v -> v.getInt("femaleMember")).sum());
                addv("smallForty", memberList.stream().mapToInt(v -> v.getInt("smallForty")).sum());
                addv("smallFifty", memberList.stream().mapToInt(v -> v.getInt("smallFifty")).sum());
                addv("smallFiftyFive", memberList.stream().mapToInt(v -> v.getInt("smallFiftyFive")).sum());
                addv("smallFiftyFive2", memberList.stream().mapToInt(v -> v.getInt("smallFiftyFive2")).sum());
            }
        };
        // Appended only after the sums are taken, so the totals row is not counted in itself and
        // always ends the sheet.
        memberList.add(sumMap);
        // Each key must match a SQL alias and a totals-row key, or its column comes out blank; 20
        // is the column width given to each entity.
        List<ExcelExportEntity> entityList = new ArrayList<>();
        if (union){
            entityList.add(new ExcelExportEntity("部门工会代码", "unionCode", 20));
            entityList.add(new ExcelExportEntity("部门工会名称", "unionName", 20));
        }else {
            entityList.add(new ExcelExportEntity("单位代码", "unitCode", 20));
            entityList.add(new ExcelExportEntity("单位名称", "unitName", 20));
        }
        entityList.add(new ExcelExportEntity("总人数", "TotalNumber", 20));
        entityList.add(new ExcelExportEntity("男会员", "maleMember", 20));
        entityList.add(new ExcelExportEntity("女会员", "femaleMember", 20));
        entityList.add(new ExcelExportEntity("小于等于40岁会员", "smallForty", 20));
        entityList.add(new ExcelExportEntity("40-50", "smallFifty", 20));
        entityList.add(new ExcelExportEntity("50-55", "smallFiftyFive", 20));
        entityList.add(new ExcelExportEntity("大于55", "smallFiftyFive2", 20));
        try {
        response.setContentType("application/octet-stream");
        // The UTF-8 bytes of the file name are reinterpreted as ISO-8859-1 so they pass through
        // the header byte for byte.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("会员性别统计.xls".getBytes("utf-8"), "ISO8859-1"));
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, memberList);
        ServletOutputStream outputStream = response.getOutputStream();
        workbook.write(outputStream);
        workbook.close();
        outputStream.close();
        outputStream.flush();

        } catch (Exception e) {
            // Failures are passed on, so the client gets an error status.
            throw Lang.wrapThrow(e);
        }
    }
}
