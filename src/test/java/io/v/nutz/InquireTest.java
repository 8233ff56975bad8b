/*
 * Integration tests for inquiry pages, statistics and their spreadsheet exports over a fixed
 * fixture. Setup makes unions and units A, B and C, a manager in union B, and four people: a
 * 35-year-old male member in A, a 45-year-old female contract member in A, a 60-year-old male
 * member in B and a 30-year-old non-member in A. It archives three 52-year-old women for last
 * year, two in A and one in B, and gives the first member three passed change records, the first
 * moving him from A to B. Tests compare the counts and sheet rows that the actions derive from
 * these rows.
 */
package io.v.nutz;

import static io.v.nutz.TestServer.*;
import static org.junit.Assert.*;

import io.v.nutz.sys.models.Sys_user;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

/** inquiries, statistics and their exports, over members in two unions, last year's archive and this year's changes */
public class InquireTest {

	/**
	 * Both years come from today's date, so archive rows and queries follow the clock.
	 */
	static final int YEAR = LocalDate.now().getYear(), LAST = YEAR - 1;
	/**
	 * Manager of union B, used to check that answers are limited to that union.
	 */
	static Sys_user unionAdmin;

	@BeforeClass
	public static void up() throws Exception {
		start();
		for (String x : new String[] {"A", "B", "C"}) {
			dao().insert("sys_union", Chain.make("id", "iq_un" + x).add("unioncode", "40" + x).add("unionname", "查询工会" + x));
			dao().insert("sys_unit", Chain.make("id", "iq_unit" + x).add("name", "查询单位" + x).add("unitcode", "40" + x).add("unionid", "iq_un" + x).add("unitlevel", 2));
		}
		unionAdmin = user("iq_admin", "iq_unitB", "iq_unB", "gh01");
		Sys_user m1 = person("iq_m1", "A", 1, "男", 35, "在编");
		person("iq_m2", "A", 1, "女", 45, "合同制");
		person("iq_m3", "B", 1, "男", 60, "在编");
		person("iq_none", "A", 0, "女", 30, "在编");
		for (String x : new String[] {"A", "A", "B"}) {
			// Two archive rows share the login iq_hA, so ids are randomised to keep them distinct.
			dao().insert("member_his", Chain.make("id", "iq_h" + Math.random()).add("loginname", "iq_h" + x).add("member", 1).add("year", LAST)
					.add("unitid", "iq_unit" + x).add("unionid", "iq_un" + x).add("sex", "女").add("personType", "在编").add("birthday", LocalDate.now().minusYears(52).toString()));
		}
		// The type 1 record moves the member from A to B; types 2 and 3 carry no units.
		change(m1.getId(), "iq_unitA", "iq_unA", "iq_unitB", "iq_unB", 1);
		change(m1.getId(), null, null, null, null, 2);
		change(m1.getId(), null, null, null, null, 3);
	}

	static Sys_user person(String login, String x, int member, String sex, int age, String personType) {
		Sys_user user = user(login, "iq_unit" + x, "iq_un" + x, "public");
		dao().update(Sys_user.class, Chain.make("member", member).add("sex", sex).add("personType", personType).add("userState", "在职")
				.add("birthday", LocalDate.now().minusYears(age).toString()), Cnd.where("id", "=", user.getId()));
		return user;
	}

	static void change(String userId, String fromUnit, String fromUnion, String toUnit, String toUnion, int type) {
		// Ids are built from the type, so each type can be inserted only once; every record is
		// already at state 70 with recordMode 1.
		dao().insert("member_change_record", Chain.make("id", "iq_c" + type).add("userId", userId).add("recordMode", 1).add("type", type).add("stateId", 70)
				.add("applyTime", new java.util.Date()).add("originUnitId", fromUnit).add("originUnionId", fromUnion).add("currentUnitId", toUnit).add("currentUnionId", toUnion));
	}

	static List<NutMap> rows(String login, String path, Object... form) throws Exception {
		return result(login, path, form).getList("data", NutMap.class);
	}

	/** what an action without @ViReturn answers */
	static List<NutMap> plain(String login, String path, Object... form) throws Exception {
		// These actions answer a bare JSON array, so the body text is parsed as a list rather than
		// read through result.
		return org.nutz.json.Json.fromJsonAsList(NutMap.class, text(login, path, form));
	}

	static NutMap row(List<NutMap> rows, String key, String value) {
		// Null when no row matches, which lets tests assert that a union is absent.
		return rows.stream().filter(v -> value.equals(v.getString(key))).findFirst().orElse(null);
	}

	/** the first sheet of a download, which must be an .xls (OLE2) file as its name says */
	static Sheet sheet(String path, Object... form) throws Exception {
		return sheetOf(ADMIN, path, form);
	}

	static Sheet sheetOf(String login, String path, Object... form) throws Exception {
		byte[] xls = send(login, path, form).body();
		// A zip-based .xlsx file would fail here, before POI opens the bytes.
		assertEquals("d0cf11e0", String.format("%02x%02x%02x%02x", xls[0], xls[1], xls[2], xls[3]));
		return WorkbookFactory.create(new ByteArrayInputStream(xls)).getSheetAt(0);
	}

	/** the cells of the sheet's row whose given column holds that text */
	static List<String> line(Sheet sheet, int column, String text) {
		DataFormatter f = new DataFormatter();
		for (Row r : sheet) {
			// DataFormatter gives cells as displayed text, so numeric cells compare as strings
			// such as "2"; the match is on the first row found.
			if (text.equals(f.formatCellValue(r.getCell(column)))) {
				// Only cells present in the row are taken, so list positions count present cells.
				return java.util.stream.StreamSupport.stream(r.spliterator(), false).map(f::formatCellValue).collect(java.util.stream.Collectors.toList());
			}
		}
		// Null when no row has that text in the column.
		return null;
	}

	@Test
	public void analysisCountsArchiveTransfersJoinsAndLeaves() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/analysis").contains("<h1>会员分析</h1>"));
		List<NutMap> unions = rows(ADMIN, "/platform/member/inquire/analysis/pageData", "currentYear", YEAR);
		NutMap a = row(unions, "id", "iq_unA");
		// Union A: two archived members, one transfer out, one new or reset member and two
		// reductions; union B counts the transfer in, and union C has no row.
		assertEquals(2, a.getInt("lastYearMemberNum"));
		assertEquals(1, a.getInt("memberUnitChangeNumOut"));
		assertEquals(1, a.getInt("newResetMemberNum"));
		assertEquals(2, a.getInt("reduceMemberNum"));
		assertEquals(1, row(unions, "id", "iq_unB").getInt("memberUnitChangeNumIn"));
		assertNull(row(unions, "id", "iq_unC"));
		// The union B manager gets a single row.
		assertEquals(1, rows(unionAdmin.getLoginname(), "/platform/member/inquire/analysis/pageData", "currentYear", YEAR).size());
		NutMap unit = row(rows(ADMIN, "/platform/member/inquire/analysis/pageData2", "currentYear", YEAR), "id", "iq_unitA");
		assertEquals(1, unit.getInt("newMemberNum"));
		// Unit A: one new member and two members this year.
		assertEquals(2, unit.getInt("currentYearMemberNum"));
	}

	@Test
	public void analysisExportHasTheRowsAndTheirTotal() throws Exception {
		Sheet byUnion = sheet("/platform/member/inquire/analysis/doExport", "searchType", "按部门工会分析", "currentYear", YEAR, "unionId", "iq_unA");
		// The cells of union A's row; the total row's column 9 repeats the 2 of the last column.
		assertEquals(List.of("40A", "查询工会A", "2", "1", "1", "0", "2", "1", "1", "2"), line(byUnion, 0, "40A"));
		assertEquals("2", line(byUnion, 1, "合计").get(9));
		Sheet byUnit = sheet("/platform/member/inquire/analysis/doExport", "searchType", "按单位分析", "currentYear", YEAR, "unitId", "iq_unitB");
		assertEquals("1", line(byUnit, 0, "40B").get(5));
		Sheet own = sheetOf(unionAdmin.getLoginname(), "/platform/member/inquire/analysis/doExport", "searchType", "全部", "currentYear", YEAR);
		// With searchType 全部 the manager's total is 1, covering only union B.
		assertEquals("1", line(own, 1, "合计").get(9));
	}

	@Test
	public void boardFiguresAreCountedFromTheRows() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/board").contains("数据看板"));
		// Expected figures are counted with SQL over the member views, so the test holds whatever
		// rows other tests have added.
		int members = count("select count(1) from member"), last = count("select count(1) from member_his where year = " + LAST);
		NutMap number = result(ADMIN, "/platform/member/inquire/board/memberNumber").getAs("data", NutMap.class);
		assertEquals(members, number.getInt("memberNum"));
		assertEquals(last, number.getInt("lastYearMemberNum"));
		List<NutMap> trend = rows(ADMIN, "/platform/member/inquire/board/growthTrend");
		// Six trend points; the last two are last year's archive and this year's members.
		assertEquals(6, trend.size());
		assertEquals(last, trend.get(4).getInt("value"));
		assertEquals(members, trend.get(5).getInt("value"));
		// The percentage is members over all sys_user rows, compared within 0.0001.
		assertEquals((float) members / count("select count(1) from sys_user"), result(ADMIN, "/platform/member/inquire/board/memberPercentage").getFloat("data"), 0.0001);
		// Entry 1 of the sex split is the female count.
		assertEquals(count("select count(1) from member where sex = '女'"), rows(ADMIN, "/platform/member/inquire/board/memberSexPercentage").get(1).getInt("value"));
		NutMap unionA = row(result(ADMIN, "/platform/member/inquire/board/unionMember").getAs("data", NutMap.class).getList("tableData", NutMap.class), "unioncode", "40A");
		assertEquals(2, unionA.getInt("value"));
		assertEquals(count("select count(1) from member where personType = '合同制'"), row(rows(ADMIN, "/platform/member/inquire/board/personTypeMember"), "label", "合同制").getInt("value"));
		assertEquals(count("select count(1) from member where userState = '在职'"), row(rows(ADMIN, "/platform/member/inquire/board/userStateMember"), "label", "在职").getInt("value"));
	}

	static int count(String sql) {
		// Runs a query returning one integer.
		return dao().execute(Sqls.fetchInt(sql)).getInt();
	}

	@Test
	public void historyListsArchivedRowsWithNames() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/history").contains("历史会员"));
		List<NutMap> rows = result(ADMIN, "/platform/member/inquire/history/pageData", "year", LAST, "unionId", "iq_unA")
				.getAs("data", NutMap.class).getList("list", NutMap.class);
		assertEquals(2, rows.size());
		assertEquals("查询工会A", rows.get(0).getString("unionname"));
		// A public-role user must not get a success answer; the check looks for the exact text
		// "code": 0 with its space.
		assertFalse(text("iq_m1", "/platform/member/inquire/history/pageData", "year", LAST).contains("\"code\": 0"));
		assertEquals(0, result(ADMIN, "/platform/member/inquire/history/pageData", "year", LAST, "unionId", "iq_unA", "personType", "合同制")
				.getAs("data", NutMap.class).getList("list", NutMap.class).size());
	}

	@Test
	public void integrateReadsLiveUsersOrTheArchiveAndExports() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/integrate").contains("会员综合查询"));
		String path = "/platform/member/inquire/integrate/pageData";
		// This year reads live users: two members in union A, one of them 合同制; the non-member is
		// not counted.
		assertEquals(2, result(ADMIN, path, "year", YEAR, "unionId", "iq_unA").getAs("data", NutMap.class).getInt("totalCount"));
		assertEquals(1, result(ADMIN, path, "year", YEAR, "unionId", "iq_unA", "personTypes", "合同制").getAs("data", NutMap.class).getInt("totalCount"));
		// Last year reads the archive, where A has two rows.
		assertEquals(2, result(ADMIN, path, "year", LAST, "unionId", "iq_unA").getAs("data", NutMap.class).getInt("totalCount"));
		// The union B manager asking for union A gets 0.
		assertEquals(0, result(unionAdmin.getLoginname(), path, "year", YEAR, "unionId", "iq_unA").getAs("data", NutMap.class).getInt("totalCount"));
		// Empty filters are posted as JSON "[]"; column 8 of a person's row holds the unit name.
		Sheet all = sheet("/platform/member/inquire/integrate/doExport", "year", YEAR, "unionId", "iq_unA", "memberStatus", "[]", "personTypes", "[]", "userStates", "[]");
		assertEquals("查询单位A", line(all, 0, "iq_m2").get(8));
		// props maps fields to headers; the export shows those columns, then union and unit codes.
		Sheet chosen = sheet("/platform/member/inquire/integrate/doExportByUnion", "year", LAST, "unionId", "iq_unB", "memberStatus", "[]",
				"personTypes", "[]", "userStates", "[]", "props", "{\"loginname\":\"工号\",\"sex\":\"性别\"}");
		assertEquals(List.of("工号", "性别", "所属工会代码", "所属单位代码"), line(chosen, 0, "工号"));
		assertEquals(List.of("iq_hB", "女", "40B", "40B"), line(chosen, 0, "iq_hB"));
		// A manager with no union gets a sheet with only its header row.
		user("iq_nounion", "iq_unitA", null, "gh01");
		assertEquals(1, sheetOf("iq_nounion", "/platform/member/inquire/integrate/doExportByUnion", "year", YEAR, "memberStatus", "[]",
				"personTypes", "[]", "userStates", "[]", "props", "{\"loginname\":\"工号\"}").getPhysicalNumberOfRows());
	}

	@Test
	public void statisticsCountAgeBandsAndSexForThisAndArchivedYears() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/statistics").contains("会员统计"));
		NutMap a = row(plain(ADMIN, "/platform/member/inquire/statistics/pageData"), "id", "iq_unA");
		// Union A's bands: 35 falls in smallForty and 45 in smallFifty; total 2, one male and one
		// female, and the non-member is left out.
		assertEquals(List.of(1, 1, 0, 0, 2, 1, 1), List.of(a.getInt("smallForty"), a.getInt("smallFifty"), a.getInt("smallFiftyFive"),
				a.getInt("smallFiftyFive2"), a.getInt("TotalNumber"), a.getInt("maleMember"), a.getInt("femaleMember")));
		// personTypes is posted twice, one value with a quote; only the 合同制 member is counted,
		// total 1.
		assertEquals(1, row(plain(ADMIN, "/platform/member/inquire/statistics/pageData", "personTypes", "合同制", "personTypes", "x'y"), "id", "iq_unA").getInt("TotalNumber"));
		NutMap archivedUnion = row(plain(ADMIN, "/platform/member/inquire/statistics/pageData", "year", LAST), "id", "iq_unA");
		// Last year's two 52-year-olds fall in smallFiftyFive.
		assertEquals(2, archivedUnion.getInt("smallFiftyFive"));
		// A unionId or unitId narrows the answer to one row.
		assertEquals(1, plain(ADMIN, "/platform/member/inquire/statistics/pageData", "unionId", "iq_unA").size());
		assertEquals(1, plain(ADMIN, "/platform/member/inquire/statistics/pageData1", "unitId", "iq_unitA").size());
		NutMap unit = row(plain(ADMIN, "/platform/member/inquire/statistics/pageData1", "year", LAST), "id", "iq_unitA");
		assertEquals(2, unit.getInt("femaleMember"));
		// The manager sees only unit B, whose 60-year-old falls in smallFiftyFive2.
		assertEquals(1, row(plain(unionAdmin.getLoginname(), "/platform/member/inquire/statistics/pageData1"), "id", "iq_unitB").getInt("smallFiftyFive2"));
		assertEquals(1, plain(unionAdmin.getLoginname(), "/platform/member/inquire/statistics/pageData1").size());
		Sheet byUnit = sheet("/platform/member/inquire/statistics/doExport", "union", false, "year", LAST, "unitId", "iq_unitA");
		// Unit A's archived row: two people, both women in the 52-year band.
		assertEquals(List.of("40A", "查询单位A", "2", "0", "2", "0", "0", "2", "0"), line(byUnit, 0, "40A"));
		assertEquals("2", line(byUnit, 0, "合计").get(2));
		assertEquals("2", line(sheet("/platform/member/inquire/statistics/doExport", "union", true, "unionId", "iq_unA"), 0, "40A").get(2));
	}

	@Test
	public void usertypeCountsEachDictionaryTypeAndExports() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/inquire/usertype").contains("人员类型统计"));
		// Each person type is a key of the row; union rows carry ghid and unit rows dwid.
		NutMap a = row(rows(ADMIN, "/platform/member/inquire/usertype/pageData", "searchType", "按部门工会统计"), "ghid", "iq_unA");
		assertEquals(1, a.getInt("在编"));
		assertEquals(1, a.getInt("合同制"));
		assertEquals(1, row(rows(ADMIN, "/platform/member/inquire/usertype/pageData", "searchType", "按单位统计"), "dwid", "iq_unitB").getInt("在编"));
		// An unrecognised searchType from the union B manager yields one unit row, for iq_unitB.
		List<NutMap> own = rows(unionAdmin.getLoginname(), "/platform/member/inquire/usertype/pageData", "searchType", "x");
		assertEquals(1, own.size());
		assertEquals("iq_unitB", own.get(0).getString("dwid"));
		// Columns are located by header name, so the check does not depend on column order.
		List<String> header = line(sheet("/platform/member/inquire/usertype/doExport", "searchType", "按部门工会统计"), 0, "部门工会代码");
		List<String> unionA = line(sheet("/platform/member/inquire/usertype/doExport", "searchType", "按部门工会统计"), 0, "40A");
		// Union A's subtotal is 2, one of them 合同制.
		assertEquals("2", unionA.get(header.indexOf("小计")));
		assertEquals("1", unionA.get(header.indexOf("合同制")));
	}
}
