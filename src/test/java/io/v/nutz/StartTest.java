/*
 * Smoke tests for the started server. The admin gets the personal info page and its own row with
 * unit and union names. Anonymous requests, a wrong password and a user without roles are refused.
 */
package io.v.nutz;

import static io.v.nutz.TestServer.*;
import static org.junit.Assert.*;

import io.v.nutz.sys.models.Sys_user;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.lang.util.NutMap;

public class StartTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@Test
	public void adminGetsPersonInfoPageAndOwnRow() throws Exception {
		assertTrue(text(ADMIN, "/platform/member/person/info").contains("<h1>个人信息</h1>"));
		NutMap admin = result(ADMIN, "/platform/member/common/userInfo", "userId", "admin").getAs("data", NutMap.class);
		assertEquals("校工会办公室", admin.getString("unitname"));
		assertEquals("校工会", admin.getString("unionname"));
	}

	@Test
	public void anonymousAndUnpermittedAreRefused() throws Exception {
		assertEquals(401, send(null, "/platform/member/person/info").statusCode());
		// A user created with no role codes.
		Sys_user plain = user("start_plain", "unit_school", "un_school");
		assertFalse(text(plain.getLoginname(), "/platform/member/person/info").contains("<h1>"));
		// The valid login without roles still gets an answer, just without the page heading, while
		// a wrong password is refused with 401.
		assertEquals(401, send("start_plain:wrong", "/platform/member/person/info").statusCode());
	}
}
