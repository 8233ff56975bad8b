/*
 * Integration tests for member transfers between two unions, run as member, union manager, school
 * and admin logins, with checks on the stored rows. Setup inserts unions and units A and B, a
 * manager in A and a school user, then starts a Python stub SMS service on port 18090 that writes
 * each message to a log file, and stops it after the class. Members are created in unit A with
 * member set to 1. Record states seen here are 50 waiting for the union, 60 after a union pass, 55
 * after a union refusal and 70 after a school pass.
 */
package io.v.nutz;

import static io.v.nutz.TestServer.*;
import static org.junit.Assert.*;

import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.sys.models.Sys_user;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/** member transfers (change records) and their audits */
public class ChangeTest {

	/**
	 * The stub writes one line per message here; the SMS test counts these lines.
	 */
	static final Path SMS = Path.of("target/sms-test.log");
	static Process smsService;
	/**
	 * Set once in up and shared as the two auditors.
	 */
	static Sys_user unionAdmin, school;

	@BeforeClass
	public static void up() throws Exception {
		start();
		for (String x : new String[] {"A", "B"}) {
			dao().insert("sys_union", Chain.make("id", "ch_un" + x).add("unioncode", "20" + x).add("unionname", "工会" + x));
			dao().insert("sys_unit", Chain.make("id", "ch_unit" + x).add("name", "单位" + x).add("unitcode", "20" + x).add("unionid", "ch_un" + x).add("unitlevel", 2));
		}
		unionAdmin = user("ch_union", "ch_unitA", "ch_unA", "H04");
		school = user("ch_school", "unit_school", "un_school", "A06");
		// Deleted before the stub starts, so the log holds only this run's messages.
		Files.deleteIfExists(SMS);
		// inheritIO lets the stub's output appear in the test output; its arguments are the port
		// and the log path.
		smsService = new ProcessBuilder("python3", "stubs/sms-service.py", "18090", SMS.toString()).inheritIO().start();
		// Polls the port up to 50 times at 100 ms, breaking at the first connection; if it never
		// opens, setup goes on without failing.
		for (int i = 0; i < 50; i++) {
			try (java.net.Socket ready = new java.net.Socket("127.0.0.1", 18090)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void down() {
		smsService.destroy();
	}

	static Sys_user member(String login) {
		Sys_user user = user(login, "ch_unitA", "ch_unA", "member");
		// Member is set after creation, so transfers are made by existing members.
		dao().update(Sys_user.class, Chain.make("member", 1), Cnd.where("id", "=", user.getId()));
		return user;
	}

	static MemberChangeRecord apply(Sys_user user) throws Exception {
		// Only the target unit and union are posted; the origin comes from the user's own unit, as
		// the doApply test checks.
		NutMap answer = result(user.getLoginname(), "/platform/member/change/apply/doApply", "currentUnitId", "ch_unitB", "currentUnionId", "ch_unB");
		return dao().fetch(MemberChangeRecord.class, answer.getAs("data", NutMap.class).getString("id"));
	}

	static int audit(String login, MemberChangeRecord record, boolean pass) throws Exception {
		// Unlike the application tests, no opinion text is posted.
		result(login, "/platform/member/change/audit/doAudit", "recordId", record.getId(), "auditPass", pass);
		return dao().fetch(MemberChangeRecord.class, record.getId()).getStateId();
	}

	static NutMap info(Sys_user user) throws Exception {
		return result(user.getLoginname(), "/platform/member/change/apply/unionInfo").getAs("data", NutMap.class);
	}

	/**
	 * Reads data.list of a paged answer.
	 */
	static List<NutMap> list(String login, String path, Object... form) throws Exception {
		return result(login, path, form).getAs("data", NutMap.class).getList("list", NutMap.class);
	}

	@Test
	public void applyPageShowsManagersAndFlags() throws Exception {
		Sys_user user = member("ch_page");
		assertTrue(text(user.getLoginname(), "/platform/member/change/apply").contains("<h1>工会转接</h1>"));
		assertEquals("ch_union", info(user).getString("manager"));
		assertTrue(info(user).getBoolean("apply"));
		apply(user);
		assertEquals("待部门工会转接审核", info(user).getAs("record", NutMap.class).getString("stateName"));
		assertFalse(info(user).has("apply"));
	}

	@Test
	public void doApplyCreatesPersonalRecordFromTheUsersUnit() throws Exception {
		MemberChangeRecord record = apply(member("ch_apply"));
		// A member's own transfer starts at 50, with recordMode 1 and applyOrigin 1, and origin
		// unit A and union A.
		assertEquals(50, (int) record.getStateId());
		assertEquals("ch_unitA", record.getOriginUnitId());
		assertEquals("ch_unA", record.getOriginUnionId());
		assertEquals("ch_unB", record.getCurrentUnionId());
		assertEquals(1, (int) record.getRecordMode());
		assertEquals(1, (int) record.getApplyOrigin());
	}

	@Test
	public void auditsMoveTheMemberAndRefusalsMayApplyAgain() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/change/audit/union").contains("部门工会转接审核"));
		assertTrue(text(school.getLoginname(), "/platform/member/change/audit/school").contains("校工会转接审核"));
		Sys_user user = member("ch_audit");
		MemberChangeRecord record = apply(user);
		// The union's audit 2 list shows the record with currentUnitName resolved to unit B's
		// name.
		assertTrue(list(unionAdmin.getLoginname(), "/platform/member/change/audit/pageData", "source", 1, "audit", 2)
				.stream().anyMatch(v -> v.getString("id").equals(record.getId()) && "单位B".equals(v.getString("currentUnitName"))));
		// A blank recordId is refused with code 1.
		assertEquals(1, result(school.getLoginname(), "/platform/member/change/audit/doAudit", "recordId", " ").getInt("code"));
		assertEquals(60, audit(unionAdmin.getLoginname(), record, true));
		assertTrue(list(school.getLoginname(), "/platform/member/change/audit/pageData", "source", 2, "audit", 2)
				.stream().anyMatch(v -> v.getString("id").equals(record.getId())));
		assertEquals(70, audit(school.getLoginname(), record, true));
		Sys_user moved = dao().fetch(Sys_user.class, user.getId());
		// After the school pass the user's unit and union are those of B.
		assertEquals("ch_unitB", moved.getUnitid());
		assertEquals("ch_unB", moved.getUnionid());
		Sys_user refused = member("ch_refused");
		assertEquals(55, audit(unionAdmin.getLoginname(), apply(refused), false));
		assertTrue(info(refused).getBoolean("reApply"));
	}

	@Test
	public void managePageListsMembersWithTheirLatestChange() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/change/mange").contains("成员异动管理"));
		Sys_user plain = member("ch_manage");
		Sys_user changed = member("ch_manage_his");
		// Two history rows for one login, of types 3 and 4 in different years; without the changed
		// filter that member is left out of the list.
		dao().insert("user_history", Chain.make("id", "h1").add("loginname", "ch_manage_his").add("changeType", 3).add("changeTime", "2020-05-01 10:00:00"));
		dao().insert("user_history", Chain.make("id", "h2").add("loginname", "ch_manage_his").add("changeType", 4).add("changeTime", "2021-05-01 10:00:00"));
		List<NutMap> unchanged = list(unionAdmin.getLoginname(), "/platform/member/change/mange/pageData", "pageSize", 100);
		// A member with no history is listed with apply true.
		assertTrue(unchanged.stream().anyMatch(v -> v.getString("id").equals(plain.getId()) && v.getBoolean("apply")));
		assertTrue(unchanged.stream().noneMatch(v -> v.getString("id").equals(changed.getId())));
		List<NutMap> rows = list(unionAdmin.getLoginname(), "/platform/member/change/mange/pageData", "changed", true,
				"changeDateBefore", "2021-01-01", "changeDateEnd", "2021-12-31");
		// With changed set and a 2021 date range only the type 4 row matches, so exactly one row
		// comes back.
		assertEquals(1, rows.size());
		assertEquals(4, rows.get(0).getInt("changeType"));
		// A manager of union B must not see union A's members.
		Sys_user otherUnion = user("ch_manage_b", "ch_unitB", "ch_unB", "gh01");
		assertTrue(list(otherUnion.getLoginname(), "/platform/member/change/mange/pageData", "pageSize", 100)
				.stream().noneMatch(v -> v.getString("id").equals(plain.getId())));
	}

	@Test
	public void changeBySchoolMovesAtOnceAndByUnionWaitsForSchool() throws Exception {
		Sys_user bySchool = member("ch_change_s");
		// An admin change moves the user at once and stores a record at 70.
		result(ADMIN, "/platform/member/change/mange/change", "userId", bySchool.getId(), "currentUnitId", "ch_unitB", "currentUnionId", "ch_unB");
		assertEquals("ch_unitB", dao().fetch(Sys_user.class, bySchool.getId()).getUnitid());
		assertEquals(70, (int) dao().fetch(MemberChangeRecord.class, Cnd.where("userId", "=", bySchool.getId())).getStateId());
		Sys_user byUnion = member("ch_change_u");
		result(unionAdmin.getLoginname(), "/platform/member/change/mange/change", "userId", byUnion.getId(), "currentUnitId", "ch_unitB", "currentUnionId", "ch_unB");
		// A union manager's change stores a record at 60 and leaves the user in unit A until the
		// school acts.
		assertEquals(60, (int) dao().fetch(MemberChangeRecord.class, Cnd.where("userId", "=", byUnion.getId())).getStateId());
		assertEquals("ch_unitA", dao().fetch(Sys_user.class, byUnion.getId()).getUnitid());
	}

	@Test
	public void sendSmsReachesTheServiceOnlyWithAMobile() throws Exception {
		Sys_user withMobile = member("ch_sms");
		dao().update(Sys_user.class, Chain.make("mobile", "13900000001"), Cnd.where("id", "=", withMobile.getId()));
		Sys_user without = member("ch_sms_none");
		// Both calls answer code 0, but only the user with a mobile gets a line in the stub's log.
		assertEquals(0, result(ADMIN, "/platform/member/change/mange/sendSms", "userid", without.getId()).getInt("code"));
		assertEquals(0, result(ADMIN, "/platform/member/change/mange/sendSms", "userid", withMobile.getId()).getInt("code"));
		List<String> sent = Files.readAllLines(SMS);
		assertEquals(1, sent.size());
		// The one line holds the mobile number and the text @1@=ch_sms.
		assertTrue(sent.get(0).contains("13900000001") && sent.get(0).contains("@1@=ch_sms"));
	}

	@Test
	public void allIsWelfareMemberGivesWelfareToThosePersonTypes() throws Exception {
		Sys_user teacher = member("ch_welfare_t");
		Sys_user other = member("ch_welfare_o");
		dao().update(Sys_user.class, Chain.make("personType", "在编"), Cnd.where("id", "=", teacher.getId()));
		// The other user starts with welfareMember 1.
		dao().update(Sys_user.class, Chain.make("personType", "合同制").add("welfareMember", 1), Cnd.where("id", "=", other.getId()));
		// The array is posted under the name personTypes[]; afterwards the chosen type has
		// welfareMember 1 and the other user's is 0.
		result(ADMIN, "/platform/member/change/mange/allIsWelfareMember", "personTypes[]", "在编");
		assertEquals(1, (int) dao().fetch(Sys_user.class, teacher.getId()).getWelfareMember());
		assertEquals(0, (int) dao().fetch(Sys_user.class, other.getId()).getWelfareMember());
	}

	@Test
	public void userUnitMoveMovesUsersWithPassedRecords() throws Exception {
		Sys_user user = member("ch_move");
		// Only the unit is posted; the user's union becomes unit B's union.
		result(ADMIN, "/platform/member/change/mange/userUnitMove", "unitId", "ch_unitB", "userId[]", user.getId());
		assertEquals("ch_unB", dao().fetch(Sys_user.class, user.getId()).getUnionid());
		MemberChangeRecord record = dao().fetch(MemberChangeRecord.class, Cnd.where("userId", "=", user.getId()));
		// The move leaves a passed record: state 70, type 1, and a school audit row with auditpass
		// 1.
		assertEquals(70, (int) record.getStateId());
		assertEquals(1, (int) record.getType());
		assertEquals(1, dao().fetch("audit", Cnd.where("id", "=", record.getSchoolAuditId())).getInt("auditpass"));
	}

	@Test
	public void recordsPageAndRecordLookups() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/change/records").contains("<h1>异动记录</h1>"));
		Sys_user user = member("ch_records");
		MemberChangeRecord record = apply(user);
		audit(unionAdmin.getLoginname(), record, true);
		List<NutMap> rows = list(unionAdmin.getLoginname(), "/platform/member/change/records/pageData", "pageSize", 100, "applyOrigin", 1);
		NutMap row = rows.stream().filter(v -> v.getString("id").equals(record.getId())).findFirst().get();
		assertTrue(row.getAs("unionAudit", NutMap.class).getBoolean("auditPass"));
		// After only the union pass, unionAudit is set and schoolAudit is null.
		assertNull(row.get("schoolAudit"));
		// Filtering on applyOrigin 3 leaves out this member-made record.
		assertTrue(list(unionAdmin.getLoginname(), "/platform/member/change/records/pageData", "applyOrigin", 3)
				.stream().noneMatch(v -> v.getString("id").equals(record.getId())));
		// A second record makes sure the ordering check has at least two rows.
		apply(member("ch_records_2"));
		long asked = System.currentTimeMillis();
		// The sort name is an SQL expression that would sleep two seconds if run; the answer must
		// come back in under two seconds with applyTime in descending order.
		List<String> times = list(ADMIN, "/platform/member/change/records/pageData", "pageSize", 100, "pageOrderName", "(select sleep(2))")
				.stream().map(v -> v.getString("applyTime")).collect(java.util.stream.Collectors.toList());
		assertTrue(System.currentTimeMillis() - asked < 2000);
		// The applyTime values are compared as strings, newest first.
		assertTrue(times.size() > 1 && times.stream().sorted(java.util.Comparator.reverseOrder()).collect(java.util.stream.Collectors.toList()).equals(times));
		NutMap found = result(ADMIN, "/platform/member/common/findChangeApplyInfo", "id", record.getId()).getAs("data", NutMap.class);
		assertEquals("待校工会转接审核", found.getAs("auditState", NutMap.class).getString("stateName"));
		assertNotNull(found.get("unionAudit"));
		// memberChangeRecords for the user returns the single record, still at 60.
		List<NutMap> own = result(ADMIN, "/platform/member/common/memberChangeRecords", "userId", user.getId()).getList("data", NutMap.class);
		assertEquals(1, own.size());
		assertEquals(60, own.get(0).getInt("stateId"));
	}
}
