/*
 * End-to-end tests of how the app signs in and who it lets through. They cover password sign-in
 * and ending a session, the request-access flow that an admin accepts or rejects, the info
 * endpoint, the rule that each other action needs a valid jtbauth, and change notices over the
 * update websocket. Tests that change shared settings, the authentication method or config values,
 * restore them in finally blocks.
 */
package itx.r2b.app;

import static itx.r2b.TestServer.post;
import static itx.r2b.app.AppApi.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;
import itx.r2b.TestServer;
import itx.r2b.conf.RtobConf;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WebSocketPingPongListener;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.Test;

class AppSignInTest {

	private static String check(String code) throws Exception {
		Map<String, Object> r = post("/app/auth/checkRequestAccess.do", "app_auth_request_uid", code);
		// Returns the jtbauth once the request is granted, or else the message text, so one string
		// compares against every outcome.
		return (String) (r.containsKey("jtbauth") ? r.get("jtbauth") : r.get("message"));
	}

	@Test
	void authenticateSessionInfoAndDestroySession() throws Exception {
		String name = "app-" + AppApi.token();
		TestServer.user(name, "secret", "user");
		assertEquals("User not found", post("/app/auth/authenticate.do", "username", name + "x", "password", "secret").get("message"));
		// An unknown user and a wrong password give different messages.
		assertEquals("Invalid password", post("/app/auth/authenticate.do", "username", name, "password", "wrong").get("message"));
		String jt = TestServer.login(name, "secret");
		assertEquals(name, post("/app/auth/sessionInfo.do", "jtbauth", jt).get("username"));
		assertEquals(true, post("/app/auth/destroySession.do", "jtbauth", jt).get("success"));
		assertEquals(true, post("/app/auth/sessionInfo.do", "jtbauth", jt).get("error"));
		// After destroySession the token is dead: sessionInfo fails and a second destroy reports
		// an invalid session.
		assertEquals("Invalid jtbauth-session", post("/app/auth/destroySession.do", "jtbauth", jt).get("message"));
	}

	@Test
	void signInRequestAcceptedOnceRejectedOrDisabled() throws Exception {
		String admin = TestServer.adminLogin(), name = "app-" + AppApi.token();
		Integer uid = TestServer.user(name, "pw", "user");
		// A name of only a space counts as no name.
		assertEquals("No name entered", post("/app/auth/requestAccess.do", "requestAuthName", " ").get("message"));
		Map<String, Object> r = post("/app/auth/requestAccess.do", "requestAuthName", "Phone");
		// The uid is the code the phone polls with, and app_auth_request_id is what the admin acts
		// on.
		String code = (String) r.get("app_auth_request_uid");
		assertEquals("Pending...", check(code));
		call(admin, "authrequest/acceptRequest", "id", "" + r.get("app_auth_request_id"), "selectedUserId", "" + uid);
		assertEquals(name, post("/app/auth/sessionInfo.do", "jtbauth", check(code)).get("username"));
		// The code yields a token only once, on the first check after acceptance.
		assertEquals("Request already used by other session", check(code));
		assertEquals("Invalid code", check(code + "x"));

		r = post("/app/auth/requestAccess.do", "requestAuthName", "Rejected");
		call(admin, "authrequest/rejectRequest", "id", "" + r.get("app_auth_request_id"));
		assertEquals("Request rejected", check((String) r.get("app_auth_request_uid")));

		// With the method set to "login", both new requests and checks of an already issued code
		// are refused. The finally block sets "login_request" back, which the info test expects.
		RtobConf.getInstance().setAuthenticationMethod("login");
		try {
			assertEquals("Request access not enabled", post("/app/auth/requestAccess.do", "requestAuthName", "x").get("message"));
			assertEquals("Request access not enabled", check(code));
		} finally {
			RtobConf.getInstance().setAuthenticationMethod("login_request");
		}
	}

	@Test
	void infoShowsSettingsAndTheSignedInUser() throws Exception {
		String name = "app-" + AppApi.token();
		// A plain user with one permission, which info should report as a map with admin false.
		Integer uid = TestServer.user(name, "pw", "user", "up.rtob_work_orders", "full");
		String jt = TestServer.login(name, "pw");
		ErpConfig cfg = RtobObjectContainer.getInstance().getAppConfig();
		String[] keys = { "companyName", "r2b_relayName", "r2b_relayAlias" }, old = new String[3];
		// Keeps the old value of each setting and sets v0 to v2, so info's fields can be matched
		// by index.
		for (int i = 0; i < 3; i++) {
			old[i] = cfg.getSetting(keys[i]);
			cfg.setSetting(keys[i], "v" + i);
		}
		try {
			Map<String, Object> info = post("/app/info.do", "jtbauth", jt), u = AppApi.map(info.get("user"));
			assertEquals(List.of("1.0", "login_request", "v0", "v1", "v2"), List.of(info.get("appVersion"), info.get("authenticationMethod"), info.get("companyName"),
					info.get("relayName"), info.get("relayAlias")));
			assertEquals(List.of(uid, false, Map.of("up.rtob_work_orders", "full")), List.of(u.get("userId"), u.get("admin"), u.get("permissions")));
			// An unknown token still gets an info answer, only without a user.
			assertNull(post("/app/info.do", "jtbauth", "bogus").get("user"));
		} finally {
			for (int i = 0; i < 3; i++)
				cfg.setSetting(keys[i], old[i]);
		}
		// sleeptest answers without any jtbauth.
		assertEquals(true, post("/app/info/sleeptest.do").get("success"));
	}

	@Test
	void everyOtherActionNeedsAValidJtbauth() throws Exception {
		for (String a : new String[] { "work/search", "work/view", "work/defaultWorkOrder", "work/thumb", "customers/search", "customers/view", "feedback/search",
				"feedback/view", "hour/search", "hour/view", "hour/defaults", "user/search", "file/downloadFile", "message" }) {
			// The action name is passed as the failure text, so a failing action is named in the
			// report.
			assertEquals("Not authenticated", post("/app/" + a + ".do").get("message"), a);
			// Even with message=saveWork set, a bogus token is refused before any message is
			// handled.
			assertEquals("Not authenticated", post("/app/" + a + ".do", "jtbauth", "bogus", "message", "saveWork").get("message"), a);
		}
	}

	/**
	 * Collects text frames and pong arrivals in queues that the test thread waits on with
	 * timeouts.
	 */
	static class Listener extends WebSocketAdapter implements WebSocketPingPongListener {
		final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		final BlockingQueue<Boolean> pongs = new LinkedBlockingQueue<>();

		@Override
		public void onWebSocketText(String message) {
			texts.add(message);
		}

		@Override
		public void onWebSocketPing(ByteBuffer payload) {
		}

		@Override
		public void onWebSocketPong(ByteBuffer payload) {
			pongs.add(true);
		}

		/** Sends the text, then a ping: its pong comes back once the server has handled the text. */
		void send(String text) throws Exception {
			getSession().getRemote().sendString(text);
			getSession().getRemote().sendPing(ByteBuffer.allocate(0));
			// poll gives null after five seconds without a pong, which fails the assertion.
			assertEquals(true, pongs.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void signedInClientsHearOfChangesAndSignInRequests() throws Exception {
		String jt = (String) AppApi.ownAdmin()[0];
		WebSocketClient client = new WebSocketClient();
		client.start();
		try {
			// The websocket address is the HTTP base address with its scheme changed to ws.
			URI uri = URI.create(TestServer.start().replace("http:", "ws:") + "/ws/updatelistener.do");
			Listener in = new Listener(), out = new Listener();
			client.connect(in, uri).get(5, TimeUnit.SECONDS);
			client.connect(out, uri).get(5, TimeUnit.SECONDS);
			in.send("jtbauth:" + jt);
			// out signs in with an unknown token and serves as the control that must hear nothing.
			out.send("jtbauth:bogus");

			AppApi.msg(jt, "saveWork", "{\"description\":\"ws\"}");
			AppApi.msg(jt, "saveHour", Map.of("timingType", "duration", "shortDescription", "ws"));
			AppApi.msg(jt, "saveFeedback", Map.of("status", "open", "shortDescription", "ws"));
			TestServer.post("/app/auth/requestAccess.do", "requestAuthName", "ws phone");
			// Five notices are expected, one each for the three saves and the access request, plus
			// one for Activity, which none of the calls names.
			Set<String> want = new HashSet<>(Set.of("ObjectChanged:itx.r2b.model.WorkOrder", "ObjectChanged:itx.r2b.model.WorkHour",
					"ObjectChanged:itx.r2b.model.WorkFeedback", "ObjectChanged:itx.erp.base.model.Activity", "app_auth_request_updated"));
			// Reads until every expected notice has been seen, or until five seconds pass with no
			// text. Extra or repeated texts are ignored by remove.
			for (String m; !want.isEmpty() && (m = in.texts.poll(5, TimeUnit.SECONDS)) != null;)
				want.remove(m);
			assertTrue(want.isEmpty(), "not received: " + want);
			// The connection with the bogus token gets no notice within 300 ms.
			assertEquals(null, out.texts.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Stopping the client in finally closes both connections even when an assertion fails.
			client.stop();
		}
	}
}
