// Stand-in for the maker's framework (itx.erp): sends e-mail as HTML over SMTP (ini [mail] host, default localhost; port, default 25) with javax.mail.
package itx.erp.webmail.service;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import itx.erp.helper.ErpConfig;
import itx.erp.webmail.model.EmailMessage;
import jtbcore.exception.InvalidArgument;
import jtbcore.exception.JTBException;

public class EmailService {

	protected ErpConfig appConfig;

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public void sendMail(EmailMessage msg) throws JTBException, IOException, MessagingException {
		if (msg.getFromEmail() == null || msg.getFromEmail().trim().isEmpty())
			throw new InvalidArgument("E-mail has no sender");
		if (msg.getTo().isEmpty())
			throw new InvalidArgument("E-mail has no recipient");

		Properties props = new Properties();
		props.put("mail.smtp.host", mailSetting("host", "localhost"));
		props.put("mail.smtp.port", mailSetting("port", "25"));
		Session session = Session.getInstance(props);

		MimeMessage m = new MimeMessage(session);
		m.setFrom(new InternetAddress(msg.getFromEmail().trim(), msg.getFromName(), "UTF-8"));
		for (EmailMessage.Recipient r : msg.getTo()) {
			if (r.email() == null || r.email().trim().isEmpty())
				throw new InvalidArgument("E-mail recipient without address");
			InternetAddress to = new InternetAddress(r.email().trim(), r.name(), "UTF-8");
			to.validate();
			m.addRecipient(Message.RecipientType.TO, to);
		}
		m.setSubject(msg.getSubject() == null ? "" : msg.getSubject(), "UTF-8");
		m.setContent(msg.getTextContent() == null ? "" : msg.getTextContent(), "text/html; charset=UTF-8");
		m.setSentDate(new Date());
		Transport.send(m);
	}

	protected String mailSetting(String key, String def) {
		if (appConfig == null || appConfig.getIniParser() == null)
			return def;
		String v = appConfig.getIniParser().get("mail", key);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}
}
