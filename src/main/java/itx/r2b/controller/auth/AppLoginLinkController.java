/*
 * Lets an admin email another user a login link for the app. indexAction checks that the caller is
 * an admin and creates a long-lived web session for the target user. It then fills the
 * R2B_APP_AUTH email template with a link carrying that session's cookie value and mails it to the
 * given address. handleRequest passes each request to the inherited executeAction. The user,
 * session, template and email services and the email settings must be set before a request
 * arrives.
 */
package itx.r2b.controller.auth;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.webmail.conf.EmailSettings;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.model.EmailTemplate;
import itx.erp.webmail.service.EmailService;
import itx.erp.webmail.service.EmailTemplateService;
import itx.r2b.conf.RtobConf;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import jtbcore.exception.AuthorizationException;
import jtbcore.exception.JTBException;
import jtbcore.exception.RemoteApiException;
import jtbcore.util.StringUtil;

public class AppLoginLinkController extends BaseController{
	protected EmailService emailService;
	
	protected EmailTemplateService emailTemplateService;
	protected EmailSettings emailSettings;
	
	protected UserService userService;
	protected WebSessionService webSessionService;

	public EmailService getEmailService() {
		return emailService;
	}

	public void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	public EmailTemplateService getEmailTemplateService() {
		return emailTemplateService;
	}

	public void setEmailTemplateService(EmailTemplateService emailTemplateService) {
		this.emailTemplateService = emailTemplateService;
	}

	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	public void setEmailSettings(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}


	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}


	public WebSessionService getWebSessionService() {
		return webSessionService;
	}

	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}


	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	/**
	 * Arguments: userId, email
	 * Logged user should be admin.
	 * Access Token with validity of 30 days will be generated and sent in email
	 * @param req
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 * @throws MessagingException
	 * @throws RemoteApiException
	 */
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException, MessagingException, RemoteApiException {
		// The caller's own account decides access; a non-admin gets an AuthorizationException
		// before any session is created or mail is sent.
		User reqUser = userService.readUser(req.getUserId());
		if(!reqUser.isAdmin())
			throw new AuthorizationException("Access denied");
		
		Integer userId = req.getParamInt("userId");
		String email = req.getParameter("email");
		
		User user = userService.readUser(userId);
		// 3600*24*30 is 2,592,000, the product that yields the 30-day validity named above.
		WebSession webSession = webSessionService.createSession(user, 3600*24*30);
		
		EmailTemplate template = emailTemplateService.readByCode("R2B_APP_AUTH");
		String content = template.getContent();
		
		RtobConf rtobConf = RtobConf.getInstance();
		// The link is the app URL with the relay name and the new session's cookie value added as
		// query parameters.
		String link = rtobConf.getAppUrl()+"?relay="+rtobConf.getRelayName()+"&jtbauth="+webSession.getCookieValue();
		
		// Every [[link]] placeholder in the template body is replaced; a template without one
		// yields an email with no link.
		content=content.replaceAll("\\[\\[link\\]\\]", link);
		
		EmailMessage message = new EmailMessage();
		// Sender name and sender address each come from the template when it has a non-empty
		// value, otherwise from the global email settings; the two are chosen independently.
		if(!StringUtil.isEmpty(template.getFromName()))
			message.setFromName(template.getFromName());
		else
			message.setFromName(emailSettings.getFromName());
		
		if(!StringUtil.isEmpty(template.getFromEmail()))
			message.setFromEmail(template.getFromEmail());
		else
			message.setFromEmail(emailSettings.getFromEmail());
		
		message.setSubject(template.getSubject());
		message.setTextContent(content);
		
		// The recipient is the posted email address, not one read from the user record; the
		// username serves only as the display name.
		message.addTo(email, user.getUsername());
		emailService.sendMail(message);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		
		req.renderJson(result);
	}
	

}
