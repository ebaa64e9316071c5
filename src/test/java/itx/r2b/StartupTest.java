package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StartupTest {

	@Test
	void startsWithTablesIndexPageAndStaticFiles() throws Exception {
		for (String t : new String[] { "rtob__work_order", "rtob__work_hour", "rtob__work_feedback", "rtob__app_auth_request", "form__simple_form" }) {
			assertEquals(1, TestServer.db().queryValue("select count(*) from information_schema.tables where table_name = ?", Integer.class, new Object[] { t }), t);
		}
		HttpResponse<String> index = TestServer.get("/");
		assertEquals(200, index.statusCode());
		for (String f : new String[] { "/static/rtob.js", "/static/misc.js", "/static/websocket.js", "/static/css/rtob.css" }) {
			assertTrue(index.body().contains(f), f);
			HttpResponse<String> r = TestServer.get(f);
			assertEquals(200, r.statusCode(), f);
			assertTrue(r.body().length() > 0, f);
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
		assertEquals(true, TestServer.post("/work/list.do").get("error"));
	}
}
