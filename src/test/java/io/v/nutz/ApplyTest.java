/*
 * Integration tests drive the membership application endpoints as different logged-in users and
 * then check the rows left in the database. Setup inserts one union and one unit, a manager in
 * that union and a school-level user in another union. Each test makes its own applicant login, so
 * tests do not share records. The apply and audit helpers post forms and then read the record back
 * through the dao, so assertions see stored state ids: 10 waiting for the union, 20 after a union
 * pass, 15 after a union refusal, 30 after a school pass and 25 after a school refusal.
 */
package io.v.nutz;

import static io.v.nutz.TestServer.*;
import static org.junit.Assert.*;

import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.sys.models.Sys_user;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/** applications to join and their union and school audits */
public class ApplyTest {

	/**
	 * Sent as the applicant's signature and later compared with the stored signature row's data,
	 * so it must stay unchanged.
	 */
	static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	/**
	 * Set once in up and shared by every test as the two auditors.
	 */
	static Sys_user unionAdmin, school;

	@BeforeClass
	public static void up() throws Exception {
		start();
		// The union and unit go in before any user, so the users made next can point at ap_unit
		// and ap_un.
		dao().insert("sys_union", Chain.make("id", "ap_un").add("unioncode", "101").add("unionname", "理学院工会"));
		dao().insert("sys_unit", Chain.make("id", "ap_unit").add("name", "理学院").add("unitcode", "101").add("unionid", "ap_un").add("unitlevel", 2));
		unionAdmin = user("ap_union", "ap_unit", "ap_un", "gh01");
		// The school auditor sits in a different unit and union, so it only sees applications once
		// a union has passed them.
		school = user("ap_school", "unit_school", "un_school", "A06");
	}

	static Sys_user applicant(String login) throws Exception {
		// Applicants share unionAdmin's unit and union, which makes unionAdmin their first-level
		// auditor.
		return user(login, "ap_unit", "ap_un", "public");
	}

	static MemberApplyRecord apply(Sys_user user) throws Exception {
		// The answer's data.id is the new record's id; fetching the record back gives what was
		// stored rather than what the response echoed.
		NutMap answer = result(user.getLoginname(), "/platform/member/apply/submit/doApply", "memberStates", 2, "sign", PNG, "applyFunMember", true);
		return dao().fetch(MemberApplyRecord.class, answer.getAs("data", NutMap.class).getString("id"));
	}

	/**
	 * Returns the state id re-read from the database after the audit, e.g. 10 becomes 20 on a
	 * union pass.
	 */
	static int audit(String login, MemberApplyRecord record, boolean pass) throws Exception {
		result(login, "/platform/member/apply/audit/doAudit", "recordId", record.getId(), "auditPass", pass, "auditOpinion", pass ? "同意" : "不同意");
		return dao().fetch(MemberApplyRecord.class, record.getId()).getStateId();
	}

	@Test
	public void submitPageShowsUnionManagersAndApplyFlags() throws Exception {
		Sys_user user = applicant("ap_page");
		assertTrue(text(user.getLoginname(), "/platform/member/apply/submit").contains("<h1>入会申请</h1>"));
		NutMap info = result(user.getLoginname(), "/platform/member/apply/submit/unionInfo").getAs("data", NutMap.class);
		assertEquals("理学院工会", info.getString("unionname"));
		assertEquals("ap_union", info.getString("manager"));
		// Before applying, the apply flag is set; after applying, neither apply nor reApply is
		// present and the record's state name is shown instead.
		assertTrue(info.getBoolean("apply"));
		apply(user);
		info = result(user.getLoginname(), "/platform/member/apply/submit/unionInfo").getAs("data", NutMap.class);
		assertFalse(info.has("apply") || info.has("reApply"));
		assertEquals("待部门工会审核", info.getAs("record", NutMap.class).getString("stateName"));
	}

	@Test
	public void doApplyStoresSignatureAndCreatesRecordAtTen() throws Exception {
		Sys_user user = applicant("ap_apply");
		MemberApplyRecord record = apply(user);
		assertEquals(10, (int) record.getStateId());
		assertEquals(user.getId(), record.getUserId());
		assertEquals("ap_un", record.getUnionId());
		// The record's signId points at a sys_signature row whose data equals the posted PNG
		// string.
		assertEquals(PNG, dao().fetch("sys_signature", Cnd.where("id", "=", record.getSignId())).getString("data"));
	}

	@Test
	public void doEditUpdatesOwnRowAndFinishesTask() throws Exception {
		Sys_user user = applicant("ap_edit");
		// An unfinished self-check task for this user; posting its taskId with doEdit should flip
		// isfinish to 1.
		dao().insert("member_check_self_task", Chain.make("id", "t1").add("taskId", "task1").add("userId", user.getId()).add("isFinish", false));
		result(user.getLoginname(), "/platform/member/apply/submit/doEdit", "mobile", "13800000000", "taskId", "task1");
		Sys_user saved = dao().fetch(Sys_user.class, user.getId());
		assertEquals("13800000000", saved.getMobile());
		// The username is untouched, so doEdit changed only the posted mobile field.
		assertEquals("ap_edit", saved.getUsername());
		assertTrue(dao().fetch("member_check_self_task", Cnd.where("id", "=", "t1")).getInt("isfinish") == 1);
	}

	@Test
	public void exportApplyRendersTheForm() throws Exception {
		Sys_user user = applicant("ap_export");
		// Nation and vita are set before applying so the exported form has values to show; vita
		// holds HTML whose text must appear in the document.
		dao().update(Sys_user.class, Chain.make("nation", "汉族").add("vita", "<p>2010 入职</p>"), Cnd.where("id", "=", user.getId()));
		MemberApplyRecord record = apply(user);
		audit(unionAdmin.getLoginname(), record, true);
		var response = send(user.getLoginname(), "/platform/member/apply/submit/exportApply");
		assertTrue(response.headers().firstValue("Content-Disposition").get().contains(".docx"));
		XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(response.body()));
		String text = new XWPFWordExtractor(doc).getText();
		assertTrue(text, text.contains("姓名：ap_export") && text.contains("汉族") && text.contains("2010 入职"));
		assertTrue(text, text.contains("某某大学") && text.contains("部门工会意见：同意") && text.contains("审核人：ap_union"));
		// No double braces may be left in the text, meaning every template field was filled.
		assertFalse(text, text.contains("{{"));
		assertFalse(doc.getAllPictures().isEmpty());
	}

	@Test
	public void auditPagesListBySourceAndAuditState() throws Exception {
		assertTrue(text(unionAdmin.getLoginname(), "/platform/member/apply/audit/union").contains("部门工会入会审核"));
		assertTrue(text(school.getLoginname(), "/platform/member/apply/audit/school").contains("校工会入会审核"));
		MemberApplyRecord record = apply(applicant("ap_list"));
		// page posts source and audit; with source 1 and audit 2 the new record shows for
		// unionAdmin with audit true, while the school with 2 and 2 does not see it until the
		// union passes it.
		List<NutMap> waiting = page(unionAdmin, 1, 2);
		assertTrue(waiting.stream().anyMatch(v -> v.getString("id").equals(record.getId()) && v.getBoolean("audit")));
		assertTrue(page(school, 2, 2).stream().noneMatch(v -> v.getString("id").equals(record.getId())));
		Sys_user other = user("ap_other_union", "unit_school", "un_school", "gh01");
		// A manager of another union asking with audit 0 must not see this record.
		assertTrue(page(other, 1, 0).stream().noneMatch(v -> v.getString("id").equals(record.getId())));
		audit(unionAdmin.getLoginname(), record, true);
		// After the union pass the record moves to unionAdmin's audit 1 list and into the school's
		// audit 2 list.
		assertTrue(page(unionAdmin, 1, 1).stream().anyMatch(v -> v.getString("id").equals(record.getId())));
		assertTrue(page(school, 2, 2).stream().anyMatch(v -> v.getString("id").equals(record.getId())));
	}

	static List<NutMap> page(Sys_user user, int source, int audit) throws Exception {
		// A page size of 100 keeps the wanted record on the first page even with other tests'
		// records present.
		return result(user.getLoginname(), "/platform/member/apply/audit/pageData", "source", source, "audit", audit, "pageSize", 100)
				.getAs("data", NutMap.class).getList("list", NutMap.class);
	}

	@Test
	public void auditsTakeTheApplicationToMembership() throws Exception {
		Sys_user user = applicant("ap_audit");
		MemberApplyRecord record = apply(user);
		// An empty recordId is refused with code 1.
		assertEquals(1, result(school.getLoginname(), "/platform/member/apply/audit/doAudit", "recordId", "").getInt("code"));
		assertEquals(20, audit(unionAdmin.getLoginname(), record, true));
		assertEquals(30, audit(school.getLoginname(), record, true));
		Sys_user member = dao().fetch(Sys_user.class, user.getId());
		// Passing both audits sets member to 1 and memberStatus to 2, and adds exactly one
		// r_member role row.
		assertEquals(1, (int) member.getMember());
		assertEquals(2, (int) member.getMemberStatus());
		assertEquals(1, dao().count("sys_user_role", Cnd.where("userId", "=", user.getId()).and("roleId", "=", "r_member")));
		NutMap info = result(ADMIN, "/platform/member/common/findApplyInfo", "id", record.getId()).getAs("data", NutMap.class);
		assertEquals("同意", info.getAs("unionAudit", NutMap.class).getString("auditOpinion"));
		assertEquals("ap_school", info.getAs("schoolAudit", NutMap.class).getString("username"));
		assertEquals("入会成功", info.getAs("auditState", NutMap.class).getString("stateName"));
	}

	@Test
	public void refusedApplicationsMayApplyAgain() throws Exception {
		Sys_user user = applicant("ap_refused");
		MemberApplyRecord record = apply(user);
		// A union refusal gives 15 and sets reApply, so the same user may apply again; a school
		// refusal gives 25 and member stays 0.
		assertEquals(15, audit(unionAdmin.getLoginname(), record, false));
		assertTrue(result(user.getLoginname(), "/platform/member/apply/submit/unionInfo").getAs("data", NutMap.class).getBoolean("reApply"));
		record = apply(user);
		audit(unionAdmin.getLoginname(), record, true);
		assertEquals(25, audit(school.getLoginname(), record, false));
		assertEquals(0, (int) dao().fetch(Sys_user.class, user.getId()).getMember());
	}

	@Test
	public void agendaCountsPendingWorkWithinTheMenus() throws Exception {
		apply(applicant("ap_agenda"));
		// Counted from the database because other tests' applications in ap_un are also waiting,
		// and the agenda number covers all of them.
		int unionWaiting = dao().count("member_apply_record", Cnd.where("stateId", "=", 10).and("unionId", "=", "ap_un"));
		List<NutMap> agenda = result(unionAdmin.getLoginname(), "/platform/member/agenda/getAgenda").getList("data", NutMap.class);
		assertEquals(unionWaiting, agenda.stream().filter(v -> v.getString("url").equals("/platform/member/apply/audit/union")).findFirst().get().getInt("number"));
		assertTrue(agenda.stream().noneMatch(v -> v.getString("url").contains("school")));
		// The school user gets four agenda entries; a plain applicant gets none.
		assertTrue(result(school.getLoginname(), "/platform/member/agenda/getAgenda").getList("data", NutMap.class).size() == 4);
		assertTrue(result("ap_agenda", "/platform/member/agenda/getAgenda").getList("data", NutMap.class).isEmpty());
	}
}
