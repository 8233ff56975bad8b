/*
 * Tests the member-administration endpoints over HTTP against the running server and checks their
 * effects by reading the database directly. Setup builds two unions, A and B, each with one
 * second-level unit, plus one manager per union. Each test then creates its own people with
 * person(), calls an endpoint as ADMIN, as a union manager or as a plain user, and compares the
 * stored rows. The database is shared and never reset between tests, so each test uses its own
 * login prefix. Most checks ask whether a given user is in a list rather than counting all rows.
 */
package io.v.nutz;

import static io.v.nutz.TestServer.*;
import static org.junit.Assert.*;

import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/** making members, the data tool, the member list, its archive and export, user info */
public class MemberDataTest {

	/**
	 * unionAdmin manages union A and otherAdmin manages union B; both hold the same two role
	 * codes, so any difference in what they see comes from their union alone.
	 */
	static Sys_user unionAdmin, otherAdmin;

	@BeforeClass
	public static void up() throws Exception {
		// start() returns at once if another test class already booted the server, so every class
		// may call it.
		start();
		for (String x : new String[] {"A", "B"}) {
			// Ids are built as a prefix plus "A" or "B" so that person() can rebuild them from the
			// union letter alone.
			dao().insert("sys_union", Chain.make("id", "md_un" + x).add("unioncode", "30" + x).add("unionname", "数据工会" + x));
			dao().insert("sys_unit", Chain.make("id", "md_unit" + x).add("name", "数据单位" + x).add("unitcode", "30" + x).add("unionid", "md_un" + x).add("unitlevel", 2));
		}
		unionAdmin = user("md_admin", "md_unitA", "md_unA", "gh01", "H04");
		otherAdmin = user("md_admin_b", "md_unitB", "md_unB", "gh01", "H04");
	}

	/**
	 * Creates a user with the "public" role in the given union's own unit. A second update then
	 * sets the member flag, person type, state, a fixed id card and sex, because user() stores
	 * member 0 and none of the other fields.
	 */
	static Sys_user person(String login, String union, int member, String personType, String userState) {
		Sys_user user = user(login, "md_unit" + union, "md_un" + union, "public");
		dao().update(Sys_user.class, Chain.make("member", member).add("personType", personType).add("userState", userState)
				.add("idcard", "110101199003071234").add("sex", "男"), Cnd.where("id", "=", user.getId()));
		return user;
	}

	/**
	 * Posts the form and reads the page rows from the result's data.list.
	 */
	static List<NutMap> list(String login, String path, Object... form) throws Exception {
		return result(login, path, form).getAs("data", NutMap.class).getList("list", NutMap.class);
	}

	static boolean has(List<NutMap> rows, Sys_user user) {
		return rows.stream().anyMatch(v -> v.getString("id").equals(user.getId()));
	}

	/**
	 * Re-reads the row from the database, because the Sys_user held by the test keeps the value it
	 * had when it was created.
	 */
	static int member(Sys_user user) {
		return dao().fetch(Sys_user.class, user.getId()).getMember();
	}

	static MemberChangeRecord record(Sys_user user) {
		return dao().fetch(MemberChangeRecord.class, Cnd.where("userId", "=", user.getId()));
	}

	@Test
	public void batchMakeListsNonMembersAndMakesThemMembers() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/info/batchMake").contains("批量生成会员"));
		Sys_user a = person("md_batch_a", "A", 0, "在编", "在职");
		Sys_user b = person("md_batch_b", "B", 0, "在编", "在职");
		// The union A manager sees only non-members of union A, so a is listed and b is not.
		List<NutMap> rows = list(unionAdmin.getLoginname(), "/platform/member/info/batchMake/pageData", "pageSize", 100);
		assertTrue(has(rows, a) && !has(rows, b));
		// a is of type 在编, so filtering union A on type 合同制 leaves it out.
		assertFalse(has(list(ADMIN, "/platform/member/info/batchMake/pageData", "pageSize", 100, "unionId", "md_unA", "personType", "合同制"), a));
		String join = "/platform/member/info/batchMake/joinMemberFamily";
		// One user from union B in the request makes the whole request fail; the check below shows
		// that neither user became a member.
		assertEquals("只能操作本工会的人员", result(unionAdmin.getLoginname(), join, "userIds", a.getId(), "userIds", b.getId()).getString("msg"));
		// A plain user without the manager roles is refused, which is detected by the absence of a
		// zero code in the JSON text.
		assertFalse(text(a.getLoginname(), join, "userIds", a.getId()).contains("\"code\": 0"));
		assertEquals(0, member(a) + member(b));
		result(unionAdmin.getLoginname(), join, "userIds", a.getId());
		// ADMIN may join a user of any union.
		result(ADMIN, join, "userIds", b.getId());
		assertEquals(1, member(a));
		assertEquals(1, member(b));
		assertEquals(7, (int) record(a).getType());
		assertEquals(70, (int) record(b).getStateId());
		// The change record points to its audit row through schoolAuditId, and that row carries
		// the opinion text of the batch action.
		assertEquals("批量生成", dao().fetch("audit", Cnd.where("id", "=", record(a).getSchoolAuditId())).getString("auditopinion"));
	}

	@Test
	public void dataManageFiltersByEveryField() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/dataManage").contains("数据管理工具"));
		Sys_user a = person("md_dm_x01", "A", 0, "在编", "在职");
		Sys_user b = person("md_dm_y02", "A", 0, "合同制", "离职");
		Sys_user c = person("md_dm_x03", "B", 0, "在编", "在职");
		String path = "/platform/member/dataManage/pageData";
		// startLoginNames is a login prefix. ADMIN sees c from union B, while the union A manager
		// does not.
		assertTrue(has(list(ADMIN, path, "pageSize", 100, "startLoginNames", "md_dm_x"), c));
		assertFalse(has(list(unionAdmin.getLoginname(), path, "pageSize", 100, "startLoginNames", "md_dm_x"), c));
		// endLoginNames takes comma-separated login endings: "01" and "02" match md_dm_x01 and
		// md_dm_y02.
		List<NutMap> rows = list(unionAdmin.getLoginname(), path, "pageSize", 100, "endLoginNames", "01,02", "searchKeyword", "md_dm");
		assertTrue(has(rows, a) && has(rows, b));
		// Type 合同制 with state 离职 in union A matches b alone, so exactly one row comes back.
		rows = list(ADMIN, path, "pageSize", 100, "personTypes", "合同制", "userStates", "离职", "unionId", "md_unA");
		assertEquals(1, rows.size());
		assertTrue(has(rows, b));
		// Sorted by login in descending order, md_dm_y02 comes before md_dm_x03 and md_dm_x01.
		rows = list(ADMIN, path, "pageSize", 100, "searchKeyword", "md_dm_", "pageOrderName", "loginname", "pageOrderBy", "descending");
		assertEquals("md_dm_y02", rows.get(0).getString("loginname"));
		assertFalse(text("md_dm_x01", "/platform/member/dataManage/pageData").contains("\"code\": 0"));
	}

	@Test
	public void setBirthdayByIdCardFillsEmptyBirthdays() throws Exception {
		Sys_user user = person("md_birthday", "A", 0, "在编", "在职");
		// The id card digits 19900307 give the birthday 1990-03-07.
		result(ADMIN, "/platform/member/dataManage/setBirthdayByIdCard");
		assertEquals("1990-03-07", dao().fetch(Sys_user.class, user.getId()).getBirthday());
	}

	@Test
	public void setMemberByCndMakesMatchingUsersMembersAndConfirmResetsFirst() throws Exception {
		Sys_user a = person("md_cnd_a", "A", 0, "人事代理", "在职");
		Sys_user elsewhere = person("md_cnd_b", "B", 1, "人事代理", "在职");
		// With confirm false, only the matching users are made members; the member of union B
		// keeps its flag.
		result(ADMIN, "/platform/member/dataManage/setMemberByCnd", "unionId", "md_unA", "personType", "人事代理", "confirm", false);
		assertEquals(1, member(a));
		assertEquals(1, member(elsewhere));
		assertEquals("数据管理工具批量生成", dao().fetch("audit", Cnd.where("id", "=", record(a).getSchoolAuditId())).getString("auditopinion"));
		// With confirm true, the flags are reset before matching users are set. ADMIN's reset
		// reaches union B too, so elsewhere drops to 0, while a is set again and gains a second
		// change record.
		result(ADMIN, "/platform/member/dataManage/setMemberByCnd", "unionId", "md_unA", "personType", "人事代理", "confirm", true);
		assertEquals(1, member(a));
		assertEquals(0, member(elsewhere));
		assertEquals(2, dao().count(MemberChangeRecord.class, Cnd.where("userId", "=", a.getId())));
		Sys_user w = person("md_welfare", "B", 1, "人事代理", "退休");
		// The welfare variant behaves the same way: the retired user becomes a welfare member and
		// a, who is not retired, is reset to 0.
		result(ADMIN, "/platform/member/dataManage/setWelfareMemberByCnd", "userStates", "退休", "confirm", true);
		assertEquals(1, (int) dao().fetch(Sys_user.class, w.getId()).getWelfareMember());
		assertEquals(0, (int) dao().fetch(Sys_user.class, a.getId()).getWelfareMember());
		// a union's manager resets only that union, and the third-level unit and group filters hold
		Sys_user c = person("md_cnd_c", "A", 0, "人事代理", "在职"), d = person("md_cnd_d", "A", 0, "人事代理", "在职");
		// Only c gets the third-level unit and group. Its welfare flag is cleared so the later
		// check shows the group filter setting it.
		dao().update(Sys_user.class, Chain.make("threeUnitId", "md_th").add("unionGroupId", "md_g").add("welfareMember", null), Cnd.where("id", "=", c.getId()));
		// elsewhere is made a member again so the check can show that the union A manager's reset
		// leaves union B alone.
		dao().update(Sys_user.class, Chain.make("member", 1), Cnd.where("id", "=", elsewhere.getId()));
		result(unionAdmin.getLoginname(), "/platform/member/dataManage/setMemberByCnd", "threeUnitId", "md_th", "confirm", true);
		result(unionAdmin.getLoginname(), "/platform/member/dataManage/setWelfareMemberByCnd", "unionGroupId", "md_g", "confirm", true);
		// c matches on threeUnitId and stays a member. d and a belong to union A but do not match,
		// so they are reset. elsewhere in union B keeps 1.
		assertEquals(List.of(1, 0, 0, 1), List.of(member(c), member(d), member(a), member(elsewhere)));
		assertEquals(List.of(1, 0, 1), List.of(dao().fetch(Sys_user.class, c.getId()).getWelfareMember(),
				dao().fetch(Sys_user.class, d.getId()).getWelfareMember(), dao().fetch(Sys_user.class, w.getId()).getWelfareMember()));
	}

	@Test
	public void groupInfoListsMembersAndDeleteEndsMembership() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/group/info").contains("会员名单"));
		Sys_user user = person("md_group", "A", 1, "在编", "在职");
		// Both values contain 教授, so the substring filters on position and job title below match
		// this user.
		dao().update(Sys_user.class, Chain.make("position", "教授岗位").add("jobTitle", "副教授"), Cnd.where("id", "=", user.getId()));
		// The member role is added so the check after deletion can show that deletion removes it.
		dao().insert("sys_user_role", Chain.make("userId", user.getId()).add("roleId", "r_member"));
		assertTrue(has(list(unionAdmin.getLoginname(), "/platform/member/group/info/pageData", "position", "教授", "jobTitle", "教授"), user));
		assertFalse(has(list(otherAdmin.getLoginname(), "/platform/member/group/info/pageData", "pageSize", 100), user));
		// The union B manager can neither see nor delete a member of union A.
		assertEquals("只能操作本工会的人员", result(otherAdmin.getLoginname(), "/platform/member/group/info/delete", "userId", user.getId()).getString("msg"));
		assertFalse(text(user.getLoginname(), "/platform/member/group/info/delete", "userId", user.getId()).contains("\"code\": 0"));
		assertEquals(1, member(user));
		result(unionAdmin.getLoginname(), "/platform/member/group/info/delete", "userId", user.getId());
		assertEquals(0, member(user));
		assertEquals(0, dao().count("sys_user_role", Cnd.where("userId", "=", user.getId()).and("roleId", "=", "r_member")));
	}

	@Test
	public void exportWritesTheFilteredMembers() throws Exception {
		person("md_export", "B", 1, "在编", "在职");
		person("md_export_other", "B", 1, "合同制", "在职");
		// The export takes its type and state filters as JSON arrays, unlike the comma lists of
		// the pageData endpoints.
		Sheet sheet = InquireTest.sheet("/platform/member/group/info/export", "unionId", "md_unB", "personTypes", "[\"在编\"]", "userStates", "[]");
		assertEquals("工号", sheet.getRow(0).getCell(2).getStringCellValue());
		// Two physical rows: the header and the one 在编 member; md_export_other is left out by its
		// type.
		assertEquals(2, sheet.getPhysicalNumberOfRows());
		assertEquals("md_export", sheet.getRow(1).getCell(2).getStringCellValue());
		assertEquals("数据单位B", sheet.getRow(1).getCell(1).getStringCellValue());
	}

	@Test
	public void archiveCopiesTheMembersOfAYearOnce() throws Exception {
		person("md_archive", "A", 1, "在编", "在职");
		// Counted before archiving, since the archive copies every current member.
		int members = dao().count(Sys_user.class, Cnd.where("member", "=", 1));
		assertEquals("备份成功", result(ADMIN, "/platform/member/group/info/archive", "year", 2001).getString("msg"));
		// A second archive of the same year still reports success, and the count below equals the
		// member count, so the rows are not copied twice.
		assertEquals("备份成功", result(ADMIN, "/platform/member/group/info/archive", "year", 2001).getString("msg"));
		assertEquals(String.valueOf(members), text(ADMIN, "/platform/member/group/info/getMemberHistoryNum", "year", 2001).trim());
		assertEquals("数据单位A", dao().fetch("member_his", Cnd.where("loginname", "=", "md_archive")).getString("unitname"));
		// The reply to the union manager is not checked; the test asserts only that no history row
		// for that year appears.
		text(unionAdmin.getLoginname(), "/platform/member/group/info/archive", "year", 2002);
		assertEquals(0, dao().count("member_his", Cnd.where("year", "=", 2002)));
	}

	@Test
	public void makeJoinsUsersByHandAndDeletes() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/info/make").contains("手动生成会员"));
		Sys_user a = person("md_make_a", "A", 0, "在编", "在职");
		Sys_user b = person("md_make_b", "A", 0, "在编", "在职");
		assertEquals("只能操作本工会的人员", result(otherAdmin.getLoginname(), "/platform/member/info/make/joinMemberFamily", "id", a.getId()).getString("msg"));
		assertFalse(text(b.getLoginname(), "/platform/member/info/make/joinMemberFamily", "id", a.getId()).contains("\"code\": 0"));
		assertEquals(0, member(a));
		for (Sys_user user : new Sys_user[] {a, b}) {
			// Joining by hand passes the unit and union explicitly. It writes a user_history row
			// and a change record, and both carry the value 2 checked below.
			assertEquals(0, result(unionAdmin.getLoginname(), "/platform/member/info/make/joinMemberFamily", "id", user.getId(), "unitid", "md_unitA", "unionid", "md_unA").getInt("code"));
			assertEquals(1, member(user));
			assertEquals(2, dao().fetch("user_history", Cnd.where("loginname", "=", user.getLoginname())).getInt("changetype"));
			assertEquals(2, (int) record(user).getApplyOrigin());
		}
		assertTrue(has(list(unionAdmin.getLoginname(), "/platform/member/info/make/pageData", "pageSize", 100), b));
		assertFalse(has(list(otherAdmin.getLoginname(), "/platform/member/info/make/pageData", "pageSize", 100), b));
		// a, now a member but not a manager, cannot delete b, so b's flag stays 1.
		assertFalse(text(a.getLoginname(), "/platform/member/info/make/delete", "userId", b.getId()).contains("\"code\": 0"));
		assertEquals(1, member(b));
		result(unionAdmin.getLoginname(), "/platform/member/info/make/delete", "userId", b.getId());
		assertFalse(has(list(unionAdmin.getLoginname(), "/platform/member/info/make/pageData", "pageSize", 100), b));
	}

	@Test
	public void saveUserRefusesTakenLoginsCreatesAndUpdates() throws Exception {
		// md_admin already exists from setup, so saving under that login is refused.
		assertEquals("工号已存在！", result(ADMIN, "/platform/member/common/saveUser", "loginname", "md_admin").getString("msg"));
		NutMap created = result(ADMIN, "/platform/member/common/saveUser", "loginname", "md_new", "username", "新人", "unitid", "md_unitA", "unionid", "md_unA").getAs("data", NutMap.class);
		assertEquals("数据单位A", created.getString("unitname"));
		// A new user receives the public role.
		assertEquals(1, dao().count("sys_user_role", Cnd.where("userId", "=", created.getString("id")).and("roleId", "=", "r_public")));
		// The update is found by id and only the unit changes; unitname in the reply follows the
		// new unit.
		NutMap updated = result(ADMIN, "/platform/member/common/saveUser", "id", created.getString("id"), "loginname", "md_new", "username", "改名", "unitid", "md_unitB").getAs("data", NutMap.class);
		assertEquals("改名", updated.getString("username"));
		assertEquals("数据单位B", updated.getString("unitname"));
		// userInfo with source "user" resolves the unit code, 30B for unit B.
		NutMap fromView = result(ADMIN, "/platform/member/common/userInfo", "userId", created.getString("id"), "source", "user").getAs("data", NutMap.class);
		assertEquals("30B", fromView.getString("unitcode"));
	}
}
