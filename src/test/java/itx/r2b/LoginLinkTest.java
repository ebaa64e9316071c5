/*
 * Tests the admin action that mails a sign-in link, and the R2B_APP_AUTH email template it uses.
 * Mails are read from SmtpSink.messages and found by their recipient address. The link's token is
 * checked against base__web_session and then used as jtbauth. Tests that edit the shared template
 * row restore it in finally blocks, because the other tests read the same row.
 */
package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import itx.erp.webmail.conf.EmailSettings;
import itx.r2b.conf.RtobConf;
import itx.r2b.hooks.EmailTemplateHook;
import jtbcore.db.common.SqlConnection;
import jtbcore.model.BaseStringMap;

class LoginLinkTest {

	/**
	 * Selects the single seeded template row, which the two template tests read and restore.
	 */
	private static final String TEMPLATE = "select * from webmail__email_template where template_code = 'R2B_APP_AUTH'";

	@Test
	void adminMailsALoginLinkThatSignsTheUserInForThirtyDays() throws Exception {
		String s = Long.toString(System.nanoTime());
		int userId = TestServer.user("ll-user-" + s, "pw-" + s, "user");
		String admin = TestServer.adminLogin();
		String to = "link-" + s + "@example.test";

		assertEquals(true, TestServer.post("/auth/loginlink.do", "jtbauth", admin, "userId", "" + userId, "email", to).get("success"));
		String mail = mailTo(to);
		assertTrue(mail.contains("noreply@portal.example"), mail);
		assertTrue(mail.contains("Subject: Aanmelden bij Report2base"), mail);
		// Captures the app URL, the relay name and the hex session token from the link's href.
		Matcher m = Pattern.compile("href=\"([^\"]*)\\?relay=([^&\"]*)&jtbauth=([0-9a-f]+)\"").matcher(mail);
		assertTrue(m.find(), mail);
		assertEquals(RtobConf.getInstance().getAppUrl(), m.group(1));
		assertEquals(RtobConf.getInstance().getRelayName(), m.group(2));
		String token = m.group(3);
		// 2592000 seconds is 30 × 86400, so the session expires 30 days after it was created.
		assertEquals(2592000, TestServer.db().queryValue("select timestampdiff(SECOND, created, expires) from base__web_session where cookie_value = ?",
				Integer.class, new Object[] { token }));
		Map<?, ?> user = (Map<?, ?>) TestServer.post("/app/info.do", "jtbauth", token).get("user");
		assertEquals(userId, user.get("userId"));

		// a signed-in non-admin and a request without a session are refused, and nothing is sent
		String other = "refused-" + s + "@example.test";
		Map<String, Object> refused = TestServer.post("/auth/loginlink.do", "jtbauth", TestServer.login("ll-user-" + s, "pw-" + s), "userId", "" + userId,
				"email", other);
		assertEquals(true, refused.get("error"));
		assertEquals("Access denied", refused.get("message"));
		assertEquals(true, TestServer.post("/auth/loginlink.do", "userId", "" + userId, "email", other).get("error"));
		// No message to the refused address was captured.
		assertNull(findMail(other));
	}

	@Test
	void templateWithoutSenderFallsBackToTheConfiguredOne() throws Exception {
		SqlConnection db = TestServer.db();
		// The original row is kept so that the finally block can write back its sender fields.
		BaseStringMap t = db.queryBsm(TEMPLATE, null);
		String s = Long.toString(System.nanoTime());
		int userId = TestServer.user("ll-fb-" + s, "pw", "user");
		String to = "fallback-" + s + "@example.test";
		// A blank from_name and a null from_email make the mail fall back to the emailSettings
		// bean.
		db.query("update webmail__email_template set from_name = '', from_email = null where email_template_id = ?", new Object[] { t.getProperty("email_template_id") });
		try {
			assertEquals(true, TestServer.post("/auth/loginlink.do", "jtbauth", TestServer.adminLogin(), "userId", "" + userId, "email", to).get("success"));
		} finally {
			db.query("update webmail__email_template set from_name = ?, from_email = ? where email_template_id = ?",
					new Object[] { t.getProperty("from_name"), t.getProperty("from_email"), t.getProperty("email_template_id") });
		}
		EmailSettings settings = (EmailSettings) RtobObjectContainer.getInstance().getBean("emailSettings");
		String from = mailTo(to).lines().filter(l -> l.startsWith("From:")).findFirst().orElse("");
		assertTrue(from.contains("<" + settings.getFromEmail() + ">") && from.contains(settings.getFromName()), from);
	}

	@Test
	void templateIsSeededOnceAndALaterStartKeepsTheEditedOne() throws Exception {
		SqlConnection db = TestServer.db();
		String count = "select count(*) from webmail__email_template where template_code = 'R2B_APP_AUTH'";
		// Exactly one template row exists after start-up.
		assertEquals(1, db.queryValue(count, Integer.class, null));
		BaseStringMap t = db.queryBsm(TEMPLATE, null);
		assertTrue(t.getProperty("content").contains("<a href=\"[[link]]\">"));
		String edited = "Edited " + System.nanoTime();
		db.query("update webmail__email_template set subject = ? where email_template_id = ?", new Object[] { edited, t.getProperty("email_template_id") });
		try {
			// Registering the hook again, as a later start would, neither adds a row nor
			// overwrites the edited subject.
			new EmailTemplateHook().register();
			assertEquals(1, db.queryValue(count, Integer.class, null));
			assertEquals(edited, db.queryBsm(TEMPLATE, null).getProperty("subject"));
		} finally {
			db.query("update webmail__email_template set subject = ? where email_template_id = ?", new Object[] { t.getProperty("subject"), t.getProperty("email_template_id") });
		}
	}

	private static String findMail(String to) {
		// Returns the first captured message that contains "<to>", or null if there is none.
		return SmtpSink.messages.stream().filter(msg -> msg.contains("<" + to + ">")).findFirst().orElse(null);
	}

	private static String mailTo(String to) {
		String mail = findMail(to);
		// Fails the test, naming the address, if no mail to it was captured.
		assertNotNull(mail, "no mail to " + to);
		return mail;
	}
}
