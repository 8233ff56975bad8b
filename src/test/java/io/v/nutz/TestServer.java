/*
 * Boots the program once per JVM on a freshly set-up database, then gives tests the shared Dao and
 * form-posting helpers. send() builds the request, text() decodes its body and result() parses
 * that text as JSON, each built on the one before. user() inserts accounts whose password matches
 * the one send() supplies for a bare login. start() must run before dao(), user() or any request.
 */
package io.v.nutz;

import io.v.nutz.sys.models.Sys_user;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.nutz.boot.AppContext;
import org.nutz.boot.NbApp;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once on a fresh member_test database (db/setup.sh) and sends it requests
 * as a given login ("login:password", or a bare login whose password is "pw").
 */
public class TestServer {

	/**
	 * Carries its own password because this account comes from the database setup, not from
	 * user().
	 */
	public static final String ADMIN = "admin:admin123";

	/**
	 * Read and set only inside the synchronized start(), so concurrent callers boot the server
	 * once.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// A nonzero exit from the setup script stops the run before the application starts.
		if (new ProcessBuilder("bash", "db/setup.sh", "member_test", "--fresh").inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("db/setup.sh failed");
		}
		// Set before NbApp is built so that the test profile is the active one.
		System.setProperty("nutz.profiles.active", "test");
		NbApp app = new NbApp(MainLauncher.class).setPrintProcDoc(false);
		app.start();
		// Polls every 200 ms with no time limit until the application reports that it has started.
		while (!app.isStarted()) {
			Thread.sleep(200);
		}
		started = true;
	}

	/**
	 * Looked up from the application's IoC container on each call, so start() must have run first.
	 */
	public static Dao dao() {
		return AppContext.getDefault().getIoc().get(Dao.class, "dao");
	}

	/** a user of that unit and union with those role codes */
	public static Sys_user user(String login, String unitId, String unionId, String... roles) {
		Sys_user user = new Sys_user();
		user.setLoginname(login);
		user.setUsername(login);
		user.setSalt(login);
		// The stored password is the SHA-256 digest of the login followed by "pw", that is the
		// salt followed by the password that send() uses for bare logins.
		user.setPassword(Lang.digest("SHA-256", login + "pw"));
		user.setUnitid(unitId);
		user.setUnionid(unionId);
		user.setMember(0);
		dao().insert(user);
		// Each role code is looked up in sys_role and linked together with the user's union.
		for (String role : roles) {
			dao().insert("sys_user_role", Chain.make("userId", user.getId()).add("roleId", dao()
					.fetch("sys_role", org.nutz.dao.Cnd.where("code", "=", role)).getString("id")).add("unionid", unionId));
		}
		return user;
	}

	/** posts the form (name, value, name, value ...) as that login, or anonymously with null */
	public static HttpResponse<byte[]> send(String login, String path, Object... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// The form is read as name, value pairs, and only values are URL-encoded. For example
		// ("pageSize", 100, "unionId", "md_unA") gives pageSize=100&unionId=md_unA. A repeated
		// name is sent twice, and an odd-length form throws.
		for (int i = 0; i < form.length; i += 2) {
			body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
					.append(java.net.URLEncoder.encode(String.valueOf(form[i + 1]), StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		if (login != null) {
			// A login without a colon gets ":pw" appended, so "md_admin" sends md_admin:pw, while
			// "start_plain:wrong" is sent as given.
			request.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((login.contains(":") ? login : login + ":pw").getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public static String text(String login, String path, Object... form) throws Exception {
		return new String(send(login, path, form).body(), StandardCharsets.UTF_8);
	}

	/** the Result an action answers */
	public static NutMap result(String login, String path, Object... form) throws Exception {
		// The body must be JSON; an HTML page would fail to parse here, so pages are read with
		// text().
		return Json.fromJson(NutMap.class, text(login, path, form));
	}
}
