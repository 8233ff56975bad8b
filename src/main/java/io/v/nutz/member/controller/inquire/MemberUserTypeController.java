/*
 * Builds per-organisation counts of member users broken down by person type, both as JSON for a
 * page and as a downloadable Excel sheet. Both actions first load the "UserType" dictionary and
 * keep its names in a personTypes list of their own. They then pick one SQL template by the caller's
 * roles and searchType, and expand $personTypeSql into one COUNT column per type. The export also
 * reads those columns back by type name to add a total. Admins can group by union or by unit;
 * everyone else sees only units of their own union.
 */
package io.v.nutz.member.controller.inquire;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.util.ShiroUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/member/inquire/usertype")
@Ok("json:full")
/**
 * 会员人员类型统计控制
 */
public class MemberUserTypeController {
    @Inject
    private MemberService memberService;

    @Inject
    private SysDictService sysDictService;

    @At("")
    @Ok("beetl:/platform/member/inquire/usertype.html")
    @RequiresPermissions("member.inquire.usertype")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(String searchType) {
        // 获取人员类型
        List<Sys_dict> userType = sysDictService.getSubListByCode("UserType");
        // Only the dictionary names are kept. Each one becomes both the value matched in
        // u.personType and the alias of its count column.
        List<String> personTypes = userType.stream().map(v -> v.getName()).collect(Collectors.toList());
        Sql sql = null;
        // Having any one of the three roles is enough for the unrestricted queries. Without one,
        // the else branch always limits rows to a single union.
        if (ShiroUtil.hasAnyRoles(Lang.array("sysadmin","A06", "H03"))) {// 管理员统计所有数据, 按工会and按单位统计
            // searchType must match one of these two literal labels exactly. Any other value
            // leaves sql unassigned in this branch.
            if(searchType.equals("按部门工会统计")) {
                sql = Sqls.create(
                        "SELECT\n" +
                                "	gh.id as ghid,\n" +
                                "	gh.unionname AS unionName,\n" +
                                "	gh.unioncode AS unionCode,\n" +
                                "	$personTypeSql\n" +
                                "FROM\n" +
                                "	sys_union gh\n" +
                                "	LEFT JOIN `user` u ON u.unionid = gh.id\n" +
                                "WHERE\n" +
                                "	u.member = 1\n" +
                                "GROUP BY\n" +
                                "	gh.id\n" +
                                "ORDER BY gh.unioncode\n"
                );
            }else if(searchType.equals("按单位统计")){
                sql = Sqls.create(
                        "SELECT\n" +
                                "	dw.id as dwid,\n" +
                                "	dw.`name` AS unitName,\n" +
                                "	dw.unitcode AS unitCode,\n" +
                                "	gh.id as ghid,\n" +
                                "	gh.unionname as unionName,\n" +
                                " 	gh.unioncode as unionCode,\n" +
                                "	$personTypeSql\n" +
                                "FROM\n" +
                                "	sys_unit dw\n" +
                                "	LEFT JOIN `user` u ON u.unitid = dw.id\n" +
                                "	LEFT JOIN sys_union gh on gh.id = dw.unionid\n" +
                                "WHERE\n" +
                                "	u.member = 1\n" +
                                "GROUP BY\n" +
                                "	dw.id\n" +
                                "ORDER BY\n" +
                                "	dw.unitcode\n"
                );
            }
        } else {  // 非管理员只统计本工会数据, 按单位区分
            // LEFT JOIN is used, but the WHERE filter on u.member drops units with no member
            // users. So only units that have at least one member appear, one row per unit.
            sql = Sqls.create(
                    "SELECT\n" +
                            "	dw.id as dwid,\n" +
                            "	dw.`name` AS unitName,\n" +
                            "	dw.unitcode AS unitCode,\n" +
                            "	gh.id as ghid,\n" +
                            "	gh.unionname as unionName,\n" +
                            "    gh.unioncode as unionCode,\n" +
                            "	$personTypeSql\n" +
                            "FROM\n" +
                            "	sys_unit dw\n" +
                            "	LEFT JOIN `user` u ON u.unitid = dw.id\n" +
                            "	LEFT JOIN sys_union gh on gh.id = dw.unionid\n" +
                            "WHERE\n" +
                            "	u.member = 1\n" +
                            "AND u.unionid = @unionid\n" +
                            "GROUP BY\n" +
                            "	dw.id\n" +
                            "ORDER BY\n" +
                            "	dw.unitcode\n"
            );
            // The union filter is bound as an @ parameter, unlike $personTypeSql, which is spliced
            // into the SQL as raw text.
            sql.setParam("unionid", Vi.getUnionId());
        }
        // 人员类型条件
        StringBuffer personTypeSql = new StringBuffer();
        for (String personType : personTypes) {
            // 转义引号和反斜杠, 防止字典值破坏SQL
            String safeType = personType.replace("\\", "\\\\").replace("'", "''");
            // Doubles backslashes first, then single quotes, so the name stays inside its string
            // literal. For example, a type named O'Brien becomes 'O''Brien'. CASE yields NULL for
            // other types, so COUNT tallies only rows of this type.
            personTypeSql.append("count( CASE WHEN u.personType = '" + safeType + "' THEN 1 ELSE NULL END ) AS '" + safeType + "',");
        }
        // Every generated column ends with a comma, so a constant expression closes the list. It
        // also keeps the select list valid when the dictionary is empty, at the cost of one extra
        // column named by that expression.
        personTypeSql.append("1=1");
        // The variable must be set before the query runs, because the templates above reference
        // $personTypeSql in their select list.
        sql.setVar("personTypeSql", personTypeSql.toString());
        // Returns one map per group, with the id, name and code columns plus one count keyed by
        // each person-type name.
        return memberService.listMap(sql);
    }


    /**
     * Runs the same queries as pageData, except the non-admin export omits union columns. It then
     * adds a total per row and streams an .xls file straight into the response.
     */
    @At
    @Ok("void")
    public void doExport(HttpServletResponse response, String searchType) throws IOException {
        // 获取人员类型
        List<Sys_dict> userType = sysDictService.getSubListByCode("UserType");
        List<String> personTypes = userType.stream().map(v -> v.getName()).collect(Collectors.toList());
        Sql sql = null;
        // The role check is stored because it decides both the SQL and, later, which identifying
        // columns go into the header.
        boolean hasAdminRoles = ShiroUtil.hasAnyRoles(Lang.array("sysadmin","A06", "H03"));
        if (hasAdminRoles) {// 管理员统计所有数据, 按工会and按单位统计
            if(searchType.equals("按部门工会统计")) {
                sql = Sqls.create(
                        "SELECT\n" +
                                "	gh.id,\n" +
                                "	gh.unionname AS unionName,\n" +
                                "	gh.unioncode AS unionCode,\n" +
                                "	$personTypeSql\n" +
                                "FROM\n" +
                                "	sys_union gh\n" +
                                "	LEFT JOIN `user` u ON u.unionid = gh.id\n" +
                                "WHERE\n" +
                                "	u.member = 1\n" +
                                "GROUP BY\n" +
                                "	gh.id\n" +
                                "ORDER BY gh.unioncode\n"
                );
            }else if(searchType.equals("按单位统计")){
                sql = Sqls.create(
                        "SELECT\n" +
                                "	dw.id as dwid,\n" +
                                "	dw.`name` AS unitName,\n" +
                                "	dw.unitcode AS unitCode,\n" +
                                "	gh.id as ghid,\n" +
                                "	gh.unionname as unionName,\n" +
                                " 	gh.unioncode as unionCode,\n" +
                                "	$personTypeSql\n" +
                                "FROM\n" +
                                "	sys_unit dw\n" +
                                "	LEFT JOIN `user` u ON u.unitid = dw.id\n" +
                                "	LEFT JOIN sys_union gh on gh.id = dw.unionid\n" +
                                "WHERE\n" +
                                "	u.member = 1\n" +
                                "GROUP BY\n" +
                                "	dw.id\n" +
                                "ORDER BY\n" +
                                "	dw.unitcode\n"
                );
            }
        } else {  // 非管理员只统计本工会数据, 按单位区分
            // Selects only unit columns, so the non-admin header below lists unit name and code
            // and no union columns.
            sql = Sqls.create(
                    "SELECT\n" +
                            "	dw.id,\n" +
                            "	dw.`name` AS unitName,\n" +
                            "	dw.unitcode AS unitCode,\n" +
                            "	$personTypeSql\n" +
                            "FROM\n" +
                            "	sys_unit dw\n" +
                            "	LEFT JOIN `user` u ON u.unitid = dw.id\n" +
                            "WHERE\n" +
                            "	u.member = 1\n" +
                            "AND u.unionid = @unionid\n" +
                            "GROUP BY\n" +
                            "	dw.id\n" +
                            "ORDER BY\n" +
                            "	dw.unitcode\n"
            );
            sql.setParam("unionid", Vi.getUnionId());
        }
        // 人员类型条件
        StringBuffer personTypeSql = new StringBuffer();
        for (String personType : personTypes) {
            // 转义引号和反斜杠, 防止字典值破坏SQL
            String safeType = personType.replace("\\", "\\\\").replace("'", "''");
            personTypeSql.append("count( CASE WHEN u.personType = '" + safeType + "' THEN 1 ELSE NULL END ) AS '" + safeType + "',");
        }
        personTypeSql.append("1=1");
        sql.setVar("personTypeSql", personTypeSql.toString());
        // Rows come back keyed by column alias, and each type's count is stored under that type's
        // name.
        List<NutMap> memberList = memberService.listMap(sql);
        // 计算合计
        memberList.forEach(v -> {
            // The total is the sum of the person-type columns only. A row with 3 of one type and 5
            // of another gets totalNum 8, and the constant column is not counted.
            int sum = 0;
            for (String personType : personTypes) {
                sum += v.getInt(personType);
            }
            v.addv("totalNum", sum);
        });
        // 统计内容中英文对照
        NutMap excelNameMap = new NutMap() {
            {
                // Keys are header captions and values are row keys. The total column uses the key
                // totalNum, and each type uses its own name for both.
                put("小计", "totalNum");
            }
        };
        // 放入人员类型的excel表头
        for (String personType : personTypes) {
            // Caption and key are the same name, so each column reads exactly the count alias
            // produced by the SQL.
            excelNameMap.put(personType, personType);
        }
        // 表头配置
        List<ExcelExportEntity> entityList = new ArrayList<>();
        // The identifying columns come first, chosen by the same role and searchType split as the
        // query. Any admin searchType other than the union label gets the unit layout.
        if (hasAdminRoles) {
            if(searchType.equals("按部门工会统计")) {
                // 表头配置
                entityList.add(new ExcelExportEntity("部门工会代码", "unionCode",20));
                entityList.add(new ExcelExportEntity("部门工会名称", "unionName",20));
            }else {
                // 表头配置
                entityList.add(new ExcelExportEntity("单位代码", "unitCode",20));
                entityList.add(new ExcelExportEntity("单位名称", "unitName",20));
                entityList.add(new ExcelExportEntity("部门工会代码", "unionCode",20));
                entityList.add(new ExcelExportEntity("部门工会名称", "unionName",20));
            }
        } else {
            // 表头配置
            entityList.add(new ExcelExportEntity("单位名称", "unitName",20));
            entityList.add(new ExcelExportEntity("单位代码", "unitCode",20));
        }
        // 添加excel配置项
        excelNameMap.forEach((k, v) -> {
            // Appended after the identifying columns, each 20 wide. Their order follows the map's
            // iteration.
            entityList.add(new ExcelExportEntity(k, v,20));
        });
        // 请求输出
        response.setContentType("application/octet-stream");
        // Encodes the Chinese file name as UTF-8 bytes and re-reads them as ISO-8859-1. The header
        // then carries those raw bytes, because header strings are written byte for byte in
        // Latin-1.
        response.setHeader("Content-Disposition", "attachment;filename=" + new String("人员类型.xls".getBytes("utf-8"), "ISO8859-1"));
        // Each ExcelExportEntity maps a header caption to a key in the NutMap rows, so the row
        // maps can be exported without a bean class.
        Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, memberList);
        // Writes the workbook directly to the servlet output stream. Its view is @Ok("void"), so
        // no view renders afterward.
        workbook.write(response.getOutputStream());
        workbook.close();
    }
}
