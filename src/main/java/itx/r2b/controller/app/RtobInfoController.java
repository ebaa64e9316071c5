/*
 * Answers the app's startup queries: version, authentication method, hosting and relay details,
 * and who is logged in. Authentication never blocks a request here. A valid "jtbauth" token only
 * attaches a session, so indexAction works anonymously and adds user details when a session with a
 * user id exists. indexAction reads the injected objectContainer, appConfig and userService, plus
 * the RtobConf singleton.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;
import itx.r2b.conf.RtobConf;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.ContainerException;
import jtbcore.exception.JTBException;

public class RtobInfoController extends RelayBaseController{
	
	protected RtobObjectContainer objectContainer;
	protected ErpConfig appConfig;
	protected UserService userService;
	
	public RtobObjectContainer getObjectContainer() {
		return objectContainer;
	}
	public void setObjectContainer(RtobObjectContainer objectContainer) {
		this.objectContainer = objectContainer;
	}
	
	public ErpConfig getAppConfig() {
		return appConfig;
	}
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	@Override
	public boolean checkAuthentication(WebRequest req) throws ContainerException, SQLException, JTBException {
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if(s != null) {
			req.setWebSession(s);
		}
		// Unlike the other app controllers, a missing or unknown token still returns true. The
		// request simply has no session.
		return true;
	}
	
	/**
	 * check version etc
	 * @param req
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws SQLException 
	 */
	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
		RtobConf c = RtobConf.getInstance();
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("appVersion", objectContainer.getProperty("rtobAppVersion"));
		// When this value is "login_request", the request-access actions in the auth controller
		// are enabled.
		r.put("authenticationMethod", c.getAuthenticationMethod());
		r.put("service", ErpConfig.runsAsWinService());
		r.put("hosted", objectContainer.isHosted());
		r.put("companyName", appConfig.getSetting("companyName"));
		r.put("relayAlias", RtobConf.getInstance().getRelayAlias());
		r.put("relayName", RtobConf.getInstance().getRelayName());
		r.put("success", true);
		// The user key is always present. It stays null unless the session check below passes.
		r.put("user", null);
		// A session without a user id counts as anonymous.
		if(req.getWebSession() != null && req.getWebSession().getUserId() != null) {
			User user = userService.readUser(req.getWebSession().getUserId());
			Map<String, Object> map_user = new HashMap<String, Object>();
			// Only these six user fields are sent, not the whole User object.
			map_user.put("userId", user.getUserId());
			map_user.put("username", user.getUsername());
			map_user.put("userType", user.getUserType());
			map_user.put("admin", user.isAdmin());
			map_user.put("permissions", user.getPermissions());
			map_user.put("email", user.getEmail());
			r.put("user", map_user);

		}
		req.renderJson(r);
	}
	
	/**
	 * Just sleeps 5 seconds, for testing
	 * @param req
	 * @throws InterruptedException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void sleeptestAction(WebRequest req) throws InterruptedException, StreamWriteException, DatabindException, IOException {
		Thread.sleep(5000);
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		req.renderJson(r);
	}
}
