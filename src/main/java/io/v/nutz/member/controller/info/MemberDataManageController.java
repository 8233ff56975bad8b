/*
 * Serves an admin screen for bulk member data in Nutz MVC: it lists users from the `user` table
 * under a set of filters, fills missing birthdays from ID-card numbers, and marks every user
 * matching the same filters as a member or as a welfare member. The three filtering methods each
 * build the same Cnd in the same way: keyword, exact-match fields, IN lists, login-name pattern
 * groups, then the union restriction for H04-only users. The two bulk writers run in one
 * READ_COMMITTED transaction each, in this order: optional reset, select the ids, update, write
 * one Audit row, then one MemberChangeRecord per selected id that points to that audit.
 */
package io.v.nutz.member.controller.info;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.WelfareMemberMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberChangeRecordMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;

import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * Every action needs the member.info.dataManage permission and renders JSON unless it names
 * another view.
 */
@IocBean
@At("/platform/member/dataManage")
@Ok("json:full")
public class MemberDataManageController {

    /**
     * Runs the paged listing query and the birthday update.
     */
    @Inject
    private MemberService memberService;

    /**
     * Runs the direct updates, the id selections and the inserts in the two bulk writers.
     */
    @Inject
    private Dao dao;

    /**
     * Only renders the Beetl page; the page loads its rows through pageData.
     */
    @At("")
    @RequiresPermissions("member.info.dataManage")
    @Ok("beetl:/platform/member/info/dataManage.html")
    public void index() {

    }

    /**
     * Returns one page of users; the pageForm paging and the built Cnd are passed to
     * memberService.list together with the raw SELECT.
     */
    @At
    @ViReturn
    @RequiresPermissions("member.info.dataManage")
    public Object pageData(PageForm pageForm, @Param("unionId") String unionId, @Param("unitId") String unitId,
                           @Param("threeUnitId") String threeUnitId, @Param("unionGroupId") String unionGroupId,
                           @Param("personType") String personType, @Param("userState") String userState, @Param("campus") String campus,
                           @Param("startLoginNames") String startLoginNames, @Param("endLoginNames") String endLoginNames,
                           @Param("personTypes") String[] personTypes, @Param("userStates") String[] userStates) {
        // The $condition placeholder is replaced by the Cnd set below, including its WHERE and
        // ORDER BY.
        Sql sql = Sqls.create("SELECT\n" +
                "    id,\n" +
                "    loginname,\n" +
                "    username,\n" +
                "    sex,\n" +
                "    member,\n" +
                "    welfareMember,\n" +
                "    personType,\n" +
                "    userState,\n" +
                "    unioncode,\n" +
                "    unionname,\n" +
                "    unionid,\n" +
                "    unitname,\n" +
                "    unitcode,\n" +
                "    unitid,\n" +
                "    mobile,\n" +
                "    campusName,\n" +
                "    birthday\n" +
                "from\n" +
                "    `user`\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            // The two LIKEs are grouped, so the keyword matches username or loginname, and that OR
            // cannot widen the other AND filters.
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("username", pageForm.getSearchKeyword());
            seg.orLike("loginname", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
        // Custom sort only when both the column and the direction are given; otherwise members
        // sort first by the member column, descending.
        if (StrUtil.isAllNotBlank(pageForm.getPageOrderName(), pageForm.getPageOrderBy())) {
            cnd.orderBy(pageForm.getPageOrderName(), PageUtil.getOrder(pageForm.getPageOrderBy()));
        } else {
            cnd.desc("member");
        }
        // andEX leaves out a condition whose value is empty, so any filter the client omits does
        // not narrow the result.
        cnd.andEX("unionid", "=", unionId);
        cnd.andEX("unitid", "=", unitId);
        cnd.andEX("threeUnitId", "=", threeUnitId);
        cnd.andEX("unionGroupId", "=", unionGroupId);
        cnd.andEX("personType", "=", personType);
        cnd.andEX("userState", "=", userState);
        cnd.andEX("campusName", "=", campus);

        // The IN lists are ANDed with the single personType and userState equalities, so sending
        // both kinds narrows to their overlap.
        cnd.andEX("personType", "in", personTypes);
        cnd.andEX("userState", "in", userStates);

        if (StrUtil.isNotBlank(startLoginNames)) {
            // A comma list such as "a,b" becomes two one-sided LIKE terms ORed into one group; a
            // row passes if its loginname matches either.
            String[] loginNames = startLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeL("loginname", loginName);
            }
            cnd.and(seg);
        }

        // Same as the start list but with the other one-sided LIKE, and ANDed with it when both
        // are given.
        if (StrUtil.isNotBlank(endLoginNames)) {
            String[] loginNames = endLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeR("loginname", loginName);
            }
            cnd.and(seg);
        }

        // Users with role H04 but none of sysadmin, A06 or H03 see only their own union, whatever
        // unionId they sent.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03") && ShiroUtil.hasRole("H04")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        sql.setCondition(cnd);
        return memberService.list(pageForm, sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("member.info.dataManage")
    public Object setBirthdayByIdCard() {
        // MySQL SUBSTRING is 1-based, so characters 7–14 of an 18-character ID are read as
        // yyyyMMdd; for example "19900101" in that slot gives 1990-01-01. Rows that already have a
        // birthday, or another idcard length, are left as they are.
        Sql sql = Sqls.create("UPDATE sys_user\n" +
                "SET birthday = STR_TO_DATE(SUBSTRING(idcard, 7, 8), '%Y%m%d')\n" +
                "WHERE (birthday IS NULL OR birthday = '') AND length(idcard)=18\n");
        memberService.execute(sql);
        return null;
    }

    /**
     * Turns every user matching the filters into a member, optionally after first clearing
     * membership across the caller's scope.
     */
    @At
    @ViReturn
    @RequiresPermissions("member.info.dataManage")
    @Aop("txREAD_COMMITTED")
    public Object setMemberByCnd(PageForm pageForm, @Param("unionId") String unionId, @Param("unitId") String unitId,
                                 @Param("threeUnitId") String threeUnitId, @Param("unionGroupId") String unionGroupId,
                                 @Param("personType") String personType, @Param("userState") String userState, @Param("campus") String campus,
                                 @Param("startLoginNames") String startLoginNames, @Param("endLoginNames") String endLoginNames, @Param("confirm") Boolean confirm,
                                 @Param("personTypes") String[] personTypes, @Param("userStates") String[] userStates) {
        // With confirm, every sys_user row is reset to member NONE and origin BATCH. An empty
        // resetCnd means all rows, unless the H04-only restriction below limits it to one union.
        // The selection that follows then sees all filtered users as non-members.
        if (confirm) {
            Cnd resetCnd = Cnd.NEW();
            if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03") && ShiroUtil.hasRole("H04")) {
                resetCnd.and("unionid", "=", Vi.getUnionId());
            }
            dao.update(Sys_user.class, Chain.make("member", MemberMode.NONE.getCode()).add("memberOrigin", MemberOrigin.BATCH.getCode()), resetCnd);
        }

        // Same filters as pageData, with no ordering, selecting only ids.
        Sql sql = Sqls.create("SELECT id from `user` $condition");
        Cnd cnd = Cnd.NEW();
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("username", pageForm.getSearchKeyword());
            seg.orLike("loginname", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
        cnd.andEX("unionid", "=", unionId);
        cnd.andEX("unitid", "=", unitId);
        cnd.andEX("threeUnitId", "=", threeUnitId);
        cnd.andEX("unionGroupId", "=", unionGroupId);
        cnd.andEX("personType", "=", personType);
        cnd.andEX("userState", "=", userState);
        cnd.andEX("campusName", "=", campus);

        cnd.andEX("personType", "in", personTypes);
        cnd.andEX("userState", "in", userStates);

        if (StrUtil.isNotBlank(startLoginNames)) {
            String[] loginNames = startLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeL("loginname", loginName);
            }
            cnd.and(seg);
        }

        if (StrUtil.isNotBlank(endLoginNames)) {
            String[] loginNames = endLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeR("loginname", loginName);
            }
            cnd.and(seg);
        }

        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03") && ShiroUtil.hasRole("H04")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        // Only users whose member is NONE or null are picked; without confirm, users who are
        // already members are skipped and get no new change record.
        cnd.and(Cnd.exps("member", "=", MemberMode.NONE.getCode()).or("member", "is", null));
        sql.setCondition(cnd);
        // The strs callback must be set before execute, or getObject below has no String[] result
        // to return.
        sql.setCallback(Sqls.callback.strs());
        dao.execute(sql);

        String[] userIds = sql.getObject(String[].class);
        // The selected ids are passed to UserMode.addMemberRole; this method does not write the
        // member column itself.
        UserMode.addMemberRole(userIds);

        // One passing audit row is shared by the whole batch; it is inserted first so that its id
        // can be read into each record below.
        Audit audit = new Audit();
        audit.setAuditPass(true);
        audit.setAuditOpinion("数据管理工具" + MemberOrigin.BATCH.getDescription());
        dao.insert(audit);

        // Builds one record per selected id, each with the same timestamp source, origin, state id
        // 70 and audit id; an empty selection inserts the audit but no records.
        List<MemberChangeRecord> insertMemberChangeRecords = Arrays.stream(userIds).map(v -> {
            MemberChangeRecord record = new MemberChangeRecord();
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setType(UserChangeType.RESTORE.getCode());
            record.setUserId(v);
            record.setApplyTime(new Date());
            record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setStateId(70);
            record.setSchoolAuditId(audit.getId());
            return record;
        }).collect(Collectors.toList());
        dao.insert(insertMemberChangeRecords);

        return null;
    }

    /**
     * Welfare counterpart of setMemberByCnd: same filters and transaction, but it writes the
     * welfareMember column directly.
     */
    @At
    @ViReturn
    @RequiresPermissions("member.info.dataManage")
    @Aop("txREAD_COMMITTED")
    public Object setWelfareMemberByCnd(PageForm pageForm, @Param("unionId") String unionId, @Param("unitId") String unitId,
                                        @Param("threeUnitId") String threeUnitId, @Param("unionGroupId") String unionGroupId,
                                        @Param("personType") String personType, @Param("userState") String userState, @Param("campus") String campus,
                                        @Param("startLoginNames") String startLoginNames, @Param("endLoginNames") String endLoginNames, @Param("confirm") Boolean confirm,
                                        @Param("personTypes") String[] personTypes, @Param("userStates") String[] userStates) {
        // With confirm, welfareMember is reset to NONE across the scope; unlike the member reset,
        // memberOrigin is left as it was.
        if (confirm) {
            Cnd resetCnd = Cnd.NEW();
            if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03") && ShiroUtil.hasRole("H04")) {
                resetCnd.and("unionid", "=", Vi.getUnionId());
            }
            dao.update(Sys_user.class, Chain.make("welfareMember", WelfareMemberMode.NONE.getCode()), resetCnd);
        }

        Sql sql = Sqls.create("SELECT id from `user` $condition");
        Cnd cnd = Cnd.NEW();
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("username", pageForm.getSearchKeyword());
            seg.orLike("loginname", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
        cnd.andEX("unionid", "=", unionId);
        cnd.andEX("unitid", "=", unitId);
        cnd.andEX("threeUnitId", "=", threeUnitId);
        cnd.andEX("unionGroupId", "=", unionGroupId);
        cnd.andEX("personType", "=", personType);
        cnd.andEX("userState", "=", userState);
        cnd.andEX("campusName", "=", campus);

        cnd.andEX("personType", "in", personTypes);
        cnd.andEX("userState", "in", userStates);

        if (StrUtil.isNotBlank(startLoginNames)) {
            String[] loginNames = startLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeL("loginname", loginName);
            }
            cnd.and(seg);
        }

        if (StrUtil.isNotBlank(endLoginNames)) {
            String[] loginNames = endLoginNames.split(",");
            SqlExpressionGroup seg = new SqlExpressionGroup();
            for (String loginName : loginNames) {
                seg.orLikeR("loginname", loginName);
            }
            cnd.and(seg);
        }

        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03") && ShiroUtil.hasRole("H04")) {
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        // Picks only users whose welfareMember is NONE or null.
        cnd.and(Cnd.exps("welfareMember", "=", WelfareMemberMode.NONE.getCode()).or("welfareMember", "is", null));
        sql.setCondition(cnd);
        sql.setCallback(Sqls.callback.strs());
        dao.execute(sql);

        String[] userIds = sql.getObject(String[].class);
        // The update is limited to the selected ids and repeats the not-NORMAL check, so rows
        // already NORMAL keep their earlier join time.
        Cnd cndUpdate = Cnd.NEW();
        cndUpdate.and("id", "in", userIds);
        cndUpdate.and(Cnd.exps("welfareMember", "is", null)
                .or("welfareMember", "!=", WelfareMemberMode.NORMAL.getCode()));
        // Sets the status and join time in one UPDATE; every row it touches gets the same
        // timestamp.
        dao.update(Sys_user.class, Chain.make("welfareMember", WelfareMemberMode.NORMAL.getCode())
                .add("welfareMemberJoinTime", new Date()), cndUpdate);

        // As in setMemberByCnd, one shared audit row is inserted first, and its id links the
        // per-user records.
        Audit audit = new Audit();
        audit.setAuditPass(true);
        audit.setAuditOpinion("数据管理工具" + MemberOrigin.BATCH.getDescription());
        dao.insert(audit);

        // Records are written for every selected id, including any the guarded update above left
        // unchanged.
        List<MemberChangeRecord> insertMemberChangeRecords = Arrays.stream(userIds).map(v -> {
            MemberChangeRecord record = new MemberChangeRecord();
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setType(UserChangeType.RESTORE.getCode());
            record.setUserId(v);
            record.setApplyTime(new Date());
            record.setApplyOrigin(MemberChangeOrigin.SCHOOL.getCode());
            record.setRecordMode(MemberChangeRecordMode.MEMBER.getCode());
            record.setStateId(70);
            record.setSchoolAuditId(audit.getId());
            return record;
        }).collect(Collectors.toList());
        dao.insert(insertMemberChangeRecords);

        return null;
    }
}
