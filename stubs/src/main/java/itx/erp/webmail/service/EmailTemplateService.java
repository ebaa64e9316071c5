// Stand-in for the maker's framework (itx.erp): stores e-mail templates in webmail__email_template and finds them by code.
package itx.erp.webmail.service;

import java.io.IOException;
import java.sql.SQLException;

import itx.erp.webmail.model.EmailTemplate;
import jtbcore.exception.JTBException;
import jtbcore.service.ServiceBase;

public class EmailTemplateService extends ServiceBase {

	/** Inserts the template (or updates it when it has an id). */
	public void save(EmailTemplate t) throws SQLException, JTBException, IOException {
		connection.save("webmail__email_template", "email_template_id", t);
	}

	/** The template with this code (an active one first), or null if there is none. */
	public EmailTemplate readByCode(String code) throws SQLException, JTBException, IOException {
		if (code == null)
			return null;
		return queryToObject(EmailTemplate.class,
				"select * from webmail__email_template where template_code = ? order by active desc, email_template_id limit 1",
				new Object[] { code });
	}
}
