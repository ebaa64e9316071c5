/*
 * Checks startup in three ways. The shared TestServer has the expected tables and serves the
 * static files its index page links. The main class, run as a separate headless process with its
 * own data directory and port, answers HTTP without logging an exception. The admin can sign in,
 * and admin actions fail without a session.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void startsWithTablesIndexPageAndStaticFiles() throws Exception {
		// Each listed table must appear exactly once in information_schema.tables, matched by its
		// lower-case name.
		for (String t : new String[] { "rtob__work_order", "rtob__work_hour", "rtob__work_feedback", "rtob__app_auth_request", "form__simple_form" }) {
			assertEquals(1, TestServer.db().queryValue("select count(*) from information_schema.tables where table_name = ?", Integer.class, new Object[] { t }), t);
		}
		HttpResponse<String> index = TestServer.get("/");
		assertEquals(200, index.statusCode());
		// Each static path must be referenced by the index page and served with status 200 and a
		// non-empty body.
		for (String f : new String[] { "/static/rtob.js", "/static/misc.js", "/static/websocket.js", "/static/css/rtob.css" }) {
			assertTrue(index.body().contains(f), f);
			HttpResponse<String> r = TestServer.get(f);
			assertEquals(200, r.statusCode(), f);
			assertTrue(r.body().length() > 0, f);
		}
	}

	/** The program as the README starts it, on a machine without a display: it serves, and its main thread waits. */
	@Test
	void mainStartsWithoutADisplay() throws Exception {
		// Its own temporary data directory, so the child process never shares files or settings
		// with the shared test server.
		File dir = Files.createTempDirectory("r2b-main").toFile(), err = new File(dir, "err.log");
		int port = TestServer.freePort();
		Files.writeString(new File(dir, "config.ini").toPath(), "[main]\nserverPort=" + port + "\nlocalOnly=1\ndesktopMode=0\n");
		// Uses the same java command and class path as the test JVM; stdout and stderr both go to
		// err.log.
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-Djava.awt.headless=true", "-Ddatadir=" + dir,
				"-cp", System.getProperty("java.class.path"), StartRtob.class.getName()).redirectErrorStream(true).redirectOutput(err).start();
		try {
			HttpClient http = HttpClient.newHttpClient();
			int status = 0;
			// Polls up to 300 times with a 100 ms sleep after each refused connection, about 30
			// seconds in total. Any HTTP status ends the loop, and 0 means no answer came.
			for (int i = 0; i < 300 && status == 0; i++) {
				try {
					status = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
				} catch (IOException notYet) {
					Thread.sleep(100);
				}
			}
			assertEquals(200, status);
			// Gives the process another second to write its startup output before the log is
			// searched for "Exception".
			Thread.sleep(1000);
			String log = Files.readString(err.toPath());
			assertFalse(log.contains("Exception"), log);
		} finally {
			// Killed forcibly because main keeps waiting and never exits on its own.
			p.destroyForcibly().waitFor();
		}
	}

	@Test
	void adminSignsInAndAdminActionsNeedTheSession() throws Exception {
		String jtbauth = TestServer.adminLogin();
		assertNotNull(jtbauth);
		Map<String, Object> info = TestServer.post("/app/info.do", "jtbauth", jtbauth);
		assertEquals("1.0", info.get("appVersion"));
		assertEquals("login_request", info.get("authenticationMethod"));
		assertEquals(true, ((Map<?, ?>) info.get("user")).get("admin"));
		assertEquals(true, TestServer.post("/work/list.do", "jtbauth", jtbauth).get("success"));
		// Without jtbauth the same action answers with error true.
		assertEquals(true, TestServer.post("/work/list.do").get("error"));
	}
}
