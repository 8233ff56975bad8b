/*
 * Serves a member search page, a paged JSON query and two Excel downloads over member rows. Each
 * query action picks its source the same way: no year, or the current calendar year, reads the
 * user table, and any other year reads member_his filtered by that year. Filters are then gathered
 * in a CndPlus and bound to the $condition placeholder of a raw Sql. Callers holding none of the
 * roles sysadmin, A06 or H03 are confined to their own union id in every query. doExport maps rows
 * onto the fixed ExportEntityUser columns, while doExportByUnion builds its columns per request
 * from a caller-supplied key-to-header map.
 */
package io.v.nutz.member.controller.inquire;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.constant.MemberStatus;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

/**
 * 〈会员综合查询〉
 */
@At("/platform/member/inquire/integrate")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberInquireIntegrateController {
    /**
     * Runs the paged query in pageData and the Record query in doExportByUnion.
     */
    @Inject
    private MemberService memberService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private Vi vi;
    /**
     * Bean registered under the name "Sys_user"; doExport uses its listEntity to map each row of
     * the raw SQL onto ExportEntityUser fields.
     */
    @Inject("Sys_user")
    private ViService<Sys_user> sys_userViService;

    /**
     * Renders the Beetl page. Only this action checks the member.inquire.Integrate permission; the
     * other actions carry just the class-level authentication requirement.
     */
    @At("")
    @Ok("beetl:/platform/member/inquire/Integrate.html")
    @RequiresPermissions("member.inquire.Integrate")
    public void index() {
    }


    /**
     * 会员综合查询,年份为当前时间,表内查询,历史年查member_his表
     */
    @At
    @ViReturn
    public Object pageData(PageForm pageForm, Integer year, String unionId, String unitId, String[] personTypes, String[] userStates,
                           String[] memberStatus, String campus) {

        //当前年份
        int yyyy = Calendar.getInstance().get(Calendar.YEAR);
        //构建查询条件
        CndPlus cnd = CndPlus.create();
        //构建sql
        Sql sql = Sqls.create("SELECT * from $table $condition");
        //如果年份为当前年
        if(year==null||year==yyyy){
            //查找用户表
            sql.setVar("table","user");
        }else{
            //否则,查找历史表
            sql.setVar("table","member_his");
            //设置历史年份
            cnd.andExcludeEmpty("year","=",year);
        }

        //构建查询条件
        //工会id条件
        cnd.andExcludeEmpty("unionid", "=", unionId);
        //单位id条件
        cnd.andExcludeEmpty("unitid", "=", unitId);
        //人员类型
        if (personTypes != null && personTypes.length > 0) {
            // Only a non-empty selection adds an IN filter; e.g. personTypes {"a","b"} yields
            // personType in ('a','b'), and a null or empty array adds nothing.
            cnd.andExcludeEmpty("personType", "in", personTypes);
        }
        //在岗状态
        if (userStates != null && userStates.length > 0) {
            // Same rule for on-duty states: a null or empty array leaves the filter out.
            cnd.andExcludeEmpty("userState", "in", userStates);
        }
        //正常、转入、恢复三种会员状态
        List<Integer> status = new ArrayList<>();
        status.add(MemberStatus.NORMAL.getCode());
        status.add(MemberStatus.TURN_IN.getCode());
        status.add(MemberStatus.RESTORE.getCode());
        if (memberStatus != null && memberStatus.length > 0) {
            //会员状态
            cnd.andExcludeEmpty("memberStatus", "in", memberStatus);
        } else {
            // With no member status chosen, the query instead keeps rows whose member flag equals
            // MemberMode.NORMAL's code; when statuses are chosen, this flag filter is not added.
            cnd.andExcludeEmpty("member","=",MemberMode.NORMAL.getCode());
        }
        //所在校区条件
        cnd.andExcludeEmpty("campusName", "=", campus);
        // hasAnyRoles receives one comma-separated string of three roles; a caller holding none of
        // them gets the extra union condition below.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,H03")) {

            // Uses plain and rather than andExcludeEmpty, and is ANDed with any unionId filter
            // already added, so a restricted caller who asks for another union's id matches no
            // rows.
            cnd.and("unionid", "=", Vi.getUnionId());
        }

        // The login-name default order is added only when the page form names neither an order
        // column nor a direction; if either is set, no default is added here.
        if (StrUtil.isBlank(pageForm.getPageOrderName()) && StrUtil.isBlank(pageForm.getPageOrderBy())) {

            cnd.asc("loginname");
        }
        //根据分页模型构建分页条件
        cnd.and(pageForm);
        //设置cnd到sql中
        sql.setCondition(cnd);
        //查询会员
        return memberService.list(pageForm, sql);
    }

    @Data
    public static class ExportEntityUser {
        @Excel(name = "工号",width = 20)
        private String loginname;
        @Excel(name = "姓名", width = 20)
        private String username;
        @Excel(name = "性别", width = 20)
        private String sex;
        @Excel(name = "身份证号", width = 40)
        private String idcard;
        @Excel(name = "户籍类型", width = 20)
        private String householdType;
        @Excel(name = "手机号码", width = 20)
        private String mobile;
        /**
         * Filled from the unionname AS unionName alias in doExport's SELECT; without that alias
         * the label would not match this field.
         */
        @Excel(name = "所在工会全称", width = 30)
        private String unionName;
        @Excel(name = "所在工会代码", width = 30)
        private String unionCode;
        @Excel(name = "所在单位全称", width = 30)
        private String unitName;
        @Excel(name = "所在单位代码", width = 30)
        private String unitCode;
        @Excel(name = "在职状态", width = 30)
        private String userState;
        @Excel(name = "人员类型", width = 30)
        private String personType;
        @Excel(name = "微信号", width = 30)
        private String weChat;
        @Excel(name = "QQ号", width = 30)
        private String qqnum;
        @Excel(name = "国籍", width = 20)
        private String nationality;
        @Excel(name = "曾用名", width = 20)
        private String nameUsedBefore;
        @Excel(name = "民族", width = 20)
        private String nation;
        @Excel(name = "婚姻状况", width = 20)
        private String marriage;
        @Excel(name = "政治面貌", width = 20)
        private String political;
        @Excel(name = "学历", width = 20)
        private String education;
        @Excel(name = "学位", width = 20)
        private String academicDegree;
        /**
         * Join and other dates are held as String, so the sheet shows the row's text as is rather
         * than a formatted date cell.
         */
        @Excel(name = "入会时间", width = 20)
        private String memberJoinTime;
        @Excel(name = "会员状态", width = 20)
        private String memberStatus;
        @Excel(name = "有效证件类型", width = 20)
        private String idType;
        @Excel(name = "有效证件起始日期", width = 20)
        private String beginningDate;
        @Excel(name = "有效证件截止日期", width = 20)
        private String endDate;
        @Excel(name = "参加工作日期", width = 20)
        private String schoolTime;
        @Excel(name = "录用职位", width = 20)
        private String position;
        @Excel(name = "所学专业类别", width = 20)
        private String majorCategory;
        @Excel(name = "注释", width = 20)
        private String notes;
        @Excel(name = "是否外来务工人员", width = 20)
        private String isOutsiders;
        @Excel(name = "劳动合同制用工形式", width = 20)
        private String laborContractType;
        @Excel(name = "会员号", width = 20)
        private String memberNumber;
        @Excel(name = "是否工会干部", width = 20)
        private String isLeader;
        @Excel(name = "是否缴纳会费", width = 20)
        private String isPay;
        @Excel(name = "工会特殊项标识", width = 20)
        private String isAwardWinning;
        @Excel(name = "会员卡类型", width = 20)
        private String membershipCardType;
        @Excel(name = "是否办理工会实体卡", width = 20)
        private String isPhysicaisCard;
        @Excel(name = "工会实体卡是否激活", width = 20)
        private String isCardActivated;
        @Excel(name = "工会实体卡卡号", width = 50)
        private String cardNum;
        @Excel(name = "工会实体卡银行卡卡号",width = 50)
        private String cardBankNum;
        @Excel(name = "电子会员卡卡号", width = 50)
        private String electronicCardNumber;
        @Excel(name = "电子会员卡发放时间", width = 20)
        private String electronicCardNumberTime;
        @Excel(name = "出生年月", width = 20)
        private String birthday;
        @Excel(name = "籍贯", width = 20)
        private String hometown;
        @Excel(name = "出生地点", width = 50)
        private String birthPlace;
        @Excel(name = "健康状况", width = 20)
        private String health;
        @Excel(name = "残疾类别", width = 20)
        private String diseaseType;
        @Excel(name = "疾病说明", width = 20)
        private String diseaseDescription;
        @Excel(name = "个人身份", width = 20)
        private String personalStatus;
        @Excel(name = "社会身份", width = 20)
        private String socialIdentity;
        @Excel(name = "其他社会身份", width = 20)
        private String otherIdentity;
        @Excel(name = "就业状况", width = 20)
        private String employmentStatus;
        @Excel(name = "家庭住址", width = 50)
        private String homeAddress;
        @Excel(name = "住宅电话", width = 30)
        private String homePhone;
        @Excel(name = "其他电话", width = 30)
        private String otherPhone;
        @Excel(name = "通信地址", width = 50)
        private String mailingAddress;
        @Excel(name = "邮政编码", width = 30)
        private String postalCode;
        @Excel(name = "其他联系方式", width = 30)
        private String otherContactInformation;
        @Excel(name = "职业类别", width = 30)
        private String occupationType;
        @Excel(name = "从事专业", width = 30)
        private String profession;
        @Excel(name = "户籍所在地", width = 50)
        private String registeredResidence;
        @Excel(name = "专长", width = 30)
        private String specialSkill;
        @Excel(name = "兴趣爱好", width = 30)
        private String hobby;
        @Excel(name = "工作经历", width = 70)
        private String vita;
        @Excel(name = "家庭人口数", width = 30)
        private String familyPopulation;

    }


    /**
     * Exports the fixed column set. Unlike pageData, memberStatus, personTypes and userStates
     * arrive as JSON array text rather than arrays, and the member flag filter is applied in every
     * case.
     */
    @At
    @Ok("void")
    @Fail("http:500")
    public void doExport(HttpServletResponse response, Integer year, String unionId, String unitId, String memberStatus,
                         String personTypes, String userStates) {
        // Any failure in querying or writing falls to the catch below.
        try {
            //当前年份
            int yyyy = Calendar.getInstance().get(Calendar.YEAR);
            //查询条件
            CndPlus cnd = CndPlus.create();
            //构建sql
            Sql sql = Sqls.create("SELECT\n" +
                    "\t*,\n" +
                    "\tunitname unitName,\n" +
                    "\tunionname unionName,\n" +
                    "\tunitcode unitCode,\n" +
                    "\tunioncode unionCode\n" +
                    "FROM\n" +
                    "\t$table\n" +
                    "\t$condition\n");
            //年份为当前年
            if(year==null||year==yyyy){
                //查找用户表
                sql.setVar("table","user");
            }else{
                //否则,查找历史表
                sql.setVar("table","member_his");
                // This is the only place the history table is narrowed to one year; the
                // current-year branch reads the user table without a year filter.
                cnd.andExcludeEmpty("year","=",year);
            }
            //仅查询会员
            cnd.and("member","=",MemberMode.NORMAL.getCode());
            //构建查询条件
            if(ShiroUtil.hasAnyRoles("sysadmin,A06,H03")){
                // Holders of the three roles may name a union. Everyone else gets their own union
                // id, and the unionId parameter is not used for them.
                cnd.andExcludeEmpty("unionid", "=", unionId);
            }
            else{
                cnd.and("unionid", "=", Vi.getUnionId());
            }
            // Unit filtering applies to all callers, on top of the union rule above.
            cnd.andExcludeEmpty("unitid", "=", unitId);
            // Trace: memberStatus "[1,2]" parses to Integer[]{1,2}, length 2, so memberStatus in
            // (1,2) is added, while "[]" has length 0 and adds nothing. The text is parsed a
            // second time to supply the filter values.
            if (Json.fromJsonAsArray(Integer.class, memberStatus).length > 0) {
                cnd.andExcludeEmpty("memberStatus", "in", Json.fromJsonAsArray(Integer.class, memberStatus));

            }
            // Elements are parsed as strings; e.g. ["a","b"] adds personType in ('a','b').
            if (Json.fromJsonAsArray(String.class, personTypes).length > 0) {
                cnd.andExcludeEmpty("personType", "in", Json.fromJsonAsArray(String.class, personTypes));

            }
            if (Json.fromJsonAsArray(String.class, userStates).length > 0) {
                cnd.andExcludeEmpty("userState", "in", Json.fromJsonAsArray(String.class, userStates));

            }
            //排序
            cnd.asc("unioncode");
            sql.setCondition(cnd);
            // listEntity runs the raw SQL and fills one ExportEntityUser per row. The whole result
            // is held in a list before the sheet is built.
            List<ExportEntityUser> exportList = sys_userViService.listEntity(sql, ExportEntityUser.class);

            response.setContentType("application/octet-stream");
            // The UTF-8 bytes of the Chinese filename are re-read as ISO-8859-1, so each byte
            // becomes one header character; clients that read the header bytes as UTF-8 then see
            // the original name.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String("会员信息.xls".getBytes("utf-8"), "ISO8859-1"));
            // Default ExportParams set no title or sheet name, and easypoi's default type produces
            // the binary .xls format the filename names.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), ExportEntityUser.class, exportList);

            // The workbook is written directly to the response stream; @Ok("void") stops the
            // framework from rendering anything after it.
            workbook.write(response.getOutputStream());
            workbook.close();
        } catch (Exception e) {
            // Lang.wrapThrow turns the exception into an unchecked one that leaves the action, and
            // @Fail("http:500") then answers with status 500.
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Runs the same query as doExport, but columns come from props, a JSON object mapping result
     * keys to header text, and rows are raw Records. Any column of the chosen table can therefore
     * be exported, and without a status selection rows with a null status are kept too.
     */
    @At
    @Ok("void")
    @Fail("http:500")
    public void doExportByUnion(HttpServletResponse response, Integer year, String unionId, String unitId, String memberStatus,
                                String personTypes, String userStates,String props) {
        try {
            //当前年份
            int yyyy = Calendar.getInstance().get(Calendar.YEAR);
            //构建查询条件
            CndPlus cnd = CndPlus.create();
            //构建sql
            Sql sql = Sqls.create("SELECT\n" +
                    "\t*,\n" +
                    "\tunitname,\n" +
                    "\tunionname,\n" +
                    "\tunitcode,\n" +
                    "\tunioncode\n" +
                    "FROM\n" +
                    "\t$table\n" +
                    "\t$condition\n");
            //年份为当前年
            if(year==null||year==yyyy){
                //查找用户表
                sql.setVar("table","user");
            }else{
                //否则,查找历史表
                sql.setVar("table","member_his");
                cnd.andExcludeEmpty("year","=",year);
            }
            //仅查询会员
            cnd.and("member","=",MemberMode.NORMAL.getCode());
            // Same role rule as doExport: role holders may pick a union, and others are fixed to
            // their own.
            if(ShiroUtil.hasAnyRoles("sysadmin,A06,H03")){
                cnd.andExcludeEmpty("unionid", "=", unionId);
            }
            else{
                cnd.and("unionid", "=", Vi.getUnionId());
            }

            cnd.andExcludeEmpty("unitid", "=", unitId);
            // Chosen statuses replace the default group below entirely, so null-status rows appear
            // only when no status is sent.
            if (Json.fromJsonAsArray(Integer.class, memberStatus).length > 0) {
                cnd.andExcludeEmpty("memberStatus", "in", Json.fromJsonAsArray(Integer.class, memberStatus));

            }
            else{
                //未指定会员状态时,取正常、转入、恢复或状态为空的记录
                List<Integer> status = new ArrayList<>();
                status.add(MemberStatus.NORMAL.getCode());
                status.add(MemberStatus.TURN_IN.getCode());
                status.add(MemberStatus.RESTORE.getCode());
                // The IN and IS NULL tests sit in one group, which gives (memberStatus in (...) or
                // memberStatus IS null) ANDed with the rest, so the OR does not widen the other
                // filters.
                SqlExpressionGroup group = new SqlExpressionGroup();
                group.and("memberStatus","in",status);
                group.or("memberStatus","IS",null);
                cnd.and(group);
            }
            if (Json.fromJsonAsArray(String.class, personTypes).length > 0) {
                cnd.andExcludeEmpty("personType", "in", Json.fromJsonAsArray(String.class, personTypes));

            }
            if (Json.fromJsonAsArray(String.class, userStates).length > 0) {
                cnd.andExcludeEmpty("userState", "in", Json.fromJsonAsArray(String.class, userStates));

            }
            //排序
            cnd.asc("unioncode");
            sql.setCondition(cnd);
            List<ExcelExportEntity> entityList = new ArrayList<ExcelExportEntity>();
            // props must be JSON object text. The two code columns are then put with fixed
            // headers, which replaces any header the caller gave for those keys and adds the
            // columns if they were absent.
            Map<String,String> propMap = Json.fromJson(Map.class,props);
            propMap.put("unioncode","所属工会代码");
            propMap.put("unitcode","所属单位代码");
            //工会代码放在第8列,单位代码放在第10列,列数不足时追加到末尾
            propMap.forEach((k,v)->{
                if(k.equals("unioncode")){
                    // The index is computed when the entry is reached, so placement depends on
                    // iteration order. With 12 columns already listed, unioncode goes to index 7
                    // (column 8); with 3, it is appended at index 3. Later inserts at lower
                    // indexes shift it, e.g. unitcode put at 9 moves to 10 if unioncode is then
                    // inserted at 7.
                    entityList.add(Math.min(7, entityList.size()), new ExcelExportEntity(v, k, 20));
                }
                else if(k.equals("unitcode")){
                    entityList.add(Math.min(9, entityList.size()), new ExcelExportEntity(v, k, 20));
                }
                else{
                    // Every other key becomes a width-20 column whose header is the map value and
                    // whose cells come from the Record entry with that key.
                    entityList.add(new ExcelExportEntity(v, k, 20));
                }
            });
            //用户记录集合
            List<org.nutz.dao.entity.Record> memberList = memberService.list(sql);
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment;filename=" + new String("会员信息.xls".getBytes("utf-8"), "ISO8859-1"));
            // Each Record is matched to the columns by key, so keys in props that are missing from
            // the result give empty cells.
            Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(), entityList, memberList);
            workbook.write(response.getOutputStream());
            // Closing follows the write, so the workbook is fully written before its resources are
            // released.
            workbook.close();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }
}
