/*
 * Makes sure an email template with code R2B_APP_AUTH exists at startup. register looks up the
 * emailTemplateService bean, counts rows with that code, and calls initTemplateAppAuth only when
 * there are none. initTemplateAppAuth relies on the oc field that register sets, so it must not
 * run before register.
 */
package itx.r2b.hooks;

import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailTemplateService;
import itx.r2b.RtobObjectContainer;

import java.io.IOException;
import java.sql.SQLException;

import jtbcore.exception.JTBException;

public class EmailTemplateHook {
	protected RtobObjectContainer oc;

	public void register() {
		try {
			oc = RtobObjectContainer.getInstance();
			EmailTemplateService emailTemplateService = (EmailTemplateService) oc.getBean("emailTemplateService");
			Integer count = emailTemplateService.getConnection().queryValue(
					"select count(*) from webmail__email_template where template_code = ?", Integer.class,
					new Object[] { "R2B_APP_AUTH" });
			// Because the row is inserted only when the count is zero, running register again
			// creates no duplicate. A null count would throw on unboxing, and the catch below
			// would handle it.
			if (count == 0) {
				initTemplateAppAuth();
			}
		} catch (Exception ex) {
			// Any lookup, query or save failure is printed and swallowed, so startup carries on
			// without the template.
			ex.printStackTrace();
		}
	}

	protected void initTemplateAppAuth() throws SQLException, JTBException, IOException {
		// The [[link]] placeholder inside the href is stored unchanged in the template content.
		String tpl = "<div>\n" + "	Beste heer/mevrouw,\n" + "	<br/>\n" + "	<br/>Bijgaand ontvang je de link om je aan te melden bij portal.example. Met Report2base kan je eenvoudig (extra) werkzaamheden doorgeven.\n"
				+ "	<br/>\n" + "	<br/>Klik <a href=\"[[link]]\">hier</a> om je direct aan te melden.\n" + "	<br/>\n" + "	<br/>Met vriendelijke groet,\n"
				+ "	<br/>portal.example\n" + "</div>\n";
		EmailTemplate t = new EmailTemplate();
		t.setTemplateCode("R2B_APP_AUTH");
		t.setName("Report2Base aanmelden");
		t.setSubject("Aanmelden bij Report2base");
		t.setFromName("portal.example");
		t.setFromEmail("noreply@portal.example");
		t.setContent(tpl);
		t.setActive(true);

		EmailTemplateService emailTemplateService = (EmailTemplateService) oc.getBean("emailTemplateService");
		emailTemplateService.save(t);
	}
}
