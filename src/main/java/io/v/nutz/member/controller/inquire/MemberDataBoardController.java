/*
 * Serves the member data-board page and the JSON figures behind its charts. index only renders the
 * template. Every other action builds a Nutz Sql, hands it to MemberService for a count or a
 * record list, and returns the result shaped for a chart, keeping no state between calls.
 * Current-year counts come from the live member table and past years from member_his, so the two
 * tables together make up the yearly series.
 */
package io.v.nutz.member.controller.inquire;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.member.service.MemberService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * @description: 数据看板
 **/
@At("/platform/member/inquire/board")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberDataBoardController {

    @Inject
    private MemberService memberService;

    @At("")
    @Ok("beetl:/platform/member/inquire/DataBoard.html")
    @RequiresPermissions("member.inquire.board")
    public void index() {
    }

    @At
    @ViReturn
    public Object memberNumber() {
        int memberNum = memberService.count(Sqls.create("select count(1) from member"));
        // Last year here comes from the database clock through year(now()), while growthTrend
        // takes its year from DateUtil on the application side.
        int lastYearMemberNum = memberService.count(Sqls.create("select count(1) from member_his where year = year(now()) -1 "));
        return Map.of("memberNum", memberNum, "lastYearMemberNum", lastYearMemberNum);
    }


    @At
    @ViReturn
    public Object growthTrend() {

        List<Map> result = new ArrayList<>();

        Integer year = DateUtil.getYear();

        // Covers the five years before the current one. With a current year Y, labels run from Y-5
        // through Y-1, and each count is read from member_his with @year bound as a parameter.
        for (int i = year - 5; i < year; i++) {
            int count = memberService.count(Sqls.create("select count(1) from member_his where year = @year ").setParam("year", i));
            result.add(Map.of("label", i, "value", count));
        }

        // 最后一年还得统计 本年的
        result.add(Map.of("label", year, "value", memberService.count(Sqls.create("select count(1) from member"))));

        // Entries are appended oldest first, so the list always has six points and ends with the
        // current year's live count.
        return result;
    }


    @At
    @ViReturn
    public Object memberPercentage() {

        int member = memberService.count(Sqls.create("select count(1) from member"));

        int user = memberService.count(Sqls.create("select count(1) from sys_user"));

        // Casting both counts to float gives a fraction instead of integer division: 30 members
        // over 120 users gives 0.25. With zero users, float division yields Infinity, or NaN when
        // members is also zero, rather than throwing.
        return (float) member / (float) user;
    }


    @At
    @ViReturn
    public Object memberSexPercentage() {

        // Only rows whose sex is exactly '男' or '女' are counted; any other value lands in neither
        // figure.
        int men = memberService.count(Sqls.create("select count(1) from member where sex = '男' "));

        int women = memberService.count(Sqls.create("select count(1) from member where sex = '女' "));

        return List.of(Map.of("type", "男", "value", men), Map.of("type", "女", "value", women));
    }

    @At
    @ViReturn
    public Object unionMember() {

        // Produces one row per union with its member count aliased as value. $order is a text
        // variable spliced in by setVar, not a bound parameter.
        String str = "" +
                "SELECT\n" +
                "    un.unionname,\n" +
                "    un.unioncode,\n" +
                "\t( SELECT count( 1 ) FROM member WHERE unionid = un.id ) `value`\n" +
                "FROM\n" +
                "\tsys_union un\n" +
                "ORDER BY\n" +
                "\t$order\n";

        // Both lists are built from the same query text with the same ordering, so chartData and
        // tableData hold the same rows.
        List<Record> chartData = memberService.list(Sqls.create(str).setVar("order", "un.unioncode"));
        List<Record> tableData = memberService.list(Sqls.create(str).setVar("order", "un.unioncode"));

        return Map.of("chartData", chartData, "tableData", tableData);
    }

    @At
    @ViReturn
    public Object personTypeMember() {

        // Lists the dictionary entries whose parent code is UserType. Each entry carries the
        // number of members whose personType equals its code, and entries come in location order.
        // Because the WHERE tests parent.code, entries without a parent are dropped despite the
        // LEFT JOIN.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "\tdict.`name`,\n" +
                "\tdict.`code` label,\n" +
                "\t( SELECT COUNT( 1 ) FROM member WHERE personType = dict.`code` ) value\n" +
                "FROM\n" +
                "\tsys_dict dict\n" +
                "\tLEFT JOIN sys_dict parent ON dict.parentId = parent.id\n" +
                "WHERE\n" +
                "\tparent.`code` = 'UserType'\n" +
                "ORDER BY\n" +
                "\tdict.location\n");

        return memberService.list(sql);
    }

    @At
    @ViReturn
    public Object userStateMember() {

        // Same shape as personTypeMember, but it reads the UserState entries and matches them
        // against member.userState.
        Sql sql = Sqls.create("" +
                "SELECT\n" +
                "\tdict.`name`,\n" +
                "\tdict.`code` label,\n" +
                "\t( SELECT COUNT( 1 ) FROM member WHERE userState = dict.`code` ) value\n" +
                "FROM\n" +
                "\tsys_dict dict\n" +
                "\tLEFT JOIN sys_dict parent ON dict.parentId = parent.id\n" +
                "WHERE\n" +
                "\tparent.`code` = 'UserState'\n" +
                "ORDER BY\n" +
                "\tdict.location\n");

        return memberService.list(sql);
    }
}
