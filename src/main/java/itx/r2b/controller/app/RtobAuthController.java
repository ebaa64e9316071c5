/*
 * Provides the JSON endpoints the app uses to get, inspect and end a session token. A client gets
 * a token in one of two ways: it sends a username and password, or it files an access request that
 * is approved elsewhere. authenticateAction checks the password and creates a week-long
 * WebSession, whose cookie value is returned as "jtbauth". The other controllers and the session
 * actions below expect that value back. In the request-access flow, requestAccessAction stores an
 * AppAuthRequest and returns its uid. The client then calls checkRequestAccessAction with that uid
 * until the relay service hands back a session.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.helper.ErpConfig;
import itx.r2b.conf.RtobConf;
import itx.r2b.controller.websocket.WebsocketClientHolder;
import itx.r2b.model.AppAuthRequest;
import itx.r2b.service.RelayService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.ContainerException;
import jtbcore.exception.InvalidStateException;
import jtbcore.exception.JTBException;

public class RtobAuthController extends RelayBaseController{

	protected ErpConfig appConfig;
	protected UserService userService;
	protected WebSessionService webSessionService;
	protected RelayService relayService;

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

	public WebSessionService getWebSessionService() {
		return webSessionService;
	}

	public void setWebSessionService(WebSessionService webSessionService) {
		this.webSessionService = webSessionService;
	}
	
	public RelayService getRelayService() {
		return relayService;
	}
	public void setRelayService(RelayService relayService) {
		this.relayService = relayService;
	}

	//disable the requirement for jtbauth param
	@Override
	public boolean checkAuthentication(WebRequest req) {
		// Returning true for every request lets login and request-access run before the client
		// holds any token. The session actions below look the token up themselves instead.
		return true;
	}

	/**
	 * An unknown user and a wrong password each render their own error message and return early,
	 * so a session is created only after both checks pass.
	 */
	public void authenticateAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, ContainerException {
		String username = req.getParameter("username");
		String password = req.getParameter("password");

		User u = getUserService().readUser(username);
		if(u == null) {
			req.renderJsonErrorMessage("User not found");
			return;
		}
		if(!u.checkPassword(password)) {
			req.renderJsonErrorMessage("Invalid password");
			return;
		}

		// The lifetime is given in seconds: 7*24*3600 = 604800. The "r2b app" string is passed to
		// createSession along with the user.
		WebSession ws = webSessionService.createSession(u, 7*24*3600 /* 1 week */, "r2b app");

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		// The cookie value is the token that the other app controllers read from their "jtbauth"
		// parameter.
		r.put("jtbauth",  ws.getCookieValue());
		req.renderJson(r);
	}

	public void requestAccessAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, InvalidStateException {
		// A disabled feature throws an exception instead of rendering a JSON error. The same guard
		// is repeated in checkRequestAccessAction.
		if(!"login_request".equals(RtobConf.getInstance().getAuthenticationMethod())) {
			throw new InvalidStateException("Request access not enabled");
		}


		String authName =  req.getParameter("requestAuthName");
		// A missing name or one made only of whitespace is rejected. Any other name is stored as
		// sent, untrimmed.
		if(authName == null || authName.trim().length() == 0) {
			req.renderJsonErrorMessage("No name entered");
			return;
		}
		AppAuthRequest ar = new AppAuthRequest();
		ar.setInputName(authName);
		ar.setIp(req.getRemoteIp());
		ar.setUserAgent(req.getRequest().getHeader("User-Agent"));

		getRelayService().createAuthRequest(ar);

		// Tells connected websocket clients that the set of auth requests has changed.
		WebsocketClientHolder.sendMessage("app_auth_request_updated");

		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("app_auth_request_id", ar.getAppAuthRequestId());
		// The uid returned here is the value checkRequestAccessAction expects as
		// "app_auth_request_uid".
		r.put("app_auth_request_uid", ar.getCookieValue());
		req.renderJson(r);
	}

	public void checkRequestAccessAction(WebRequest req) throws InvalidStateException, SQLException, StreamWriteException, DatabindException, IOException {
		if(!"login_request".equals(RtobConf.getInstance().getAuthenticationMethod())) {
			throw new InvalidStateException("Request access not enabled");
		}
		Map<String, Object> r = new HashMap<String, Object>();
		String uid = req.getParameter("app_auth_request_uid");

		// Any exception from doAppAuthRequest, including one for an unknown uid, becomes an
		// "error" reply carrying its message. The client still gets JSON back instead of a failed
		// request.
		try {
			WebSession ws = getRelayService().doAppAuthRequest(uid);
			r.put("success", true);
			// A null session means the request is still waiting for approval. The client gets
			// "Pending..." and websocket clients are notified again.
			if(ws == null) {
				r.put("message", "Pending...");
				WebsocketClientHolder.sendMessage("app_auth_request_updated");
			} else {
				r.put("message", "OK");
				r.put("jtbauth",  ws.getCookieValue());
				r.put("authenticated", true);
			}

		} catch(Exception ex) {
			r.put("error", true);
			r.put("message", ex.getMessage());
		}
		req.renderJson(r);
	}

	public void sessionInfoAction(WebRequest req) throws ContainerException, SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		String jtbauth = req.getParameter("jtbauth");
		// A missing or unknown token gives success false and error true, with no message.
		WebSession s = webSessionService.readSession(jtbauth);

		Map<String, Object> result = new HashMap<String, Object>();
		if(s != null) {
			result.put("success", true);
			result.put("username", s.getUsername());
		} else {
			result.put("success", false);
			result.put("error", true);
		}
		req.renderJson(result);

	}

	public void destroySessionAction(WebRequest req) throws ContainerException, SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = webSessionService.readSession(jtbauth);

		Map<String, Object> result = new HashMap<String, Object>();
		if(s != null) {
			// The session is destroyed only if it was found. An unknown token gets an error
			// message instead.
			webSessionService.destroySession(s);
			result.put("success", true);
		} else {
			result.put("success", false);
			result.put("error", true);
			result.put("message", "Invalid jtbauth-session");
		}

		req.renderJson(result);
	}



}
