/*
 * Tracks whether the relay is configured and runs app authentication requests stored in
 * rtob__app_auth_request. A request is created "open" with a random uuid. An admin then accepts
 * it, which creates a web session for a chosen user, or rejects it. Meanwhile the app polls
 * doAppAuthRequest with "id.uuid" until the request leaves "open". The config, user and session
 * services are set through setters and must be present before the methods that call them run.
 */
package itx.r2b.service;

import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;
import itx.erp.base.service.UserService;
import itx.erp.base.service.WebSessionService;
import itx.erp.helper.ErpConfig;
import itx.r2b.StartRtob;
import itx.r2b.conf.RtobConf;
import itx.r2b.model.AppAuthRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.security.sasl.AuthenticationException;

import jtbcore.exception.InvalidArgument;
import jtbcore.exception.InvalidStateException;
import jtbcore.exception.JTBException;
import jtbcore.service.ServiceBase;
import jtbcore.util.CryptUtil;
import jtbcore.util.NumberUtil;

public class RelayService extends ServiceBase{

	protected ErpConfig appConfig;
	protected UserService userService;
	protected WebSessionService webSessionService;
	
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



	/**
	 * True only when the stored setting is exactly 1; a missing setting reads as the default 0,
	 * and any other number also gives false.
	 */
	public boolean isConfigured() throws SQLException {
		Integer i = appConfig.getSettingInt("r2b_relay_configured",0);
		if(i!=null && i==1)
			return true;
		return false;
	}




	/**
	 * After this write isConfigured returns true; the relay is started only when RtobConf reports
	 * r2b as active, otherwise just the flag is stored.
	 */
	public void markConfigured() throws SQLException, IOException {
		appConfig.setSetting("r2b_relay_configured",1);
		// start the relay once configured, if r2b is active
		if(RtobConf.getInstance().isActive())
			StartRtob.startRelay();
	}

	/**
	 * The uuid is the secret half of the "id.uuid" code that doAppAuthRequest later checks, so it
	 * must be set before the row is saved.
	 */
	public void createAuthRequest(AppAuthRequest r) throws IOException, SQLException {
		r.setUuid(CryptUtil.randomHash());
		r.setStatus("open");
		super.getConnection().save("rtob__app_auth_request", "app_auth_request_id", r);
	}

	public AppAuthRequest readAppAuth(Integer appAuthRequestId) throws SQLException, JTBException {
		return queryToObject(AppAuthRequest.class,"select * from rtob__app_auth_request where app_auth_request_id = ?",new Object[] {appAuthRequestId});
	}

	/**
	 * Newest first, at most no rows (100 when null); with lastAuthReqId 40 and no 10, only ids
	 * above 40 are read, the ten highest of them; username comes from a left join and is null for
	 * requests with no user yet.
	 */
	public List<AppAuthRequest> readLastAuths(Integer no, Integer lastAuthReqId) throws SQLException, JTBException {
		if(no == null)
			no = 100;

		return queryToList(AppAuthRequest.class,"select aar.*, u.username from rtob__app_auth_request aar left join base__user u on (aar.user_id = u.user_id) "
				+(lastAuthReqId != null?" where aar.app_auth_request_id > "+lastAuthReqId+" ":"")
				+"order by aar.app_auth_request_id desc limit "+no,new Object[] {});
	}

	/**
	 * Removes every request row regardless of status.
	 */
	public void truncateRequests() throws SQLException {
		connection.query("delete from rtob__app_auth_request", new Object[] {});
	}

	/**
	 * Stores the new session id and the selected user on the request so that doAppAuthRequest can
	 * later hand that session to the polling app.
	 */
	public WebSession acceptRequest(Integer appAuthRequestId,Integer adminUserId, Integer selectedUserId) throws SQLException, IOException, JTBException {
		User adminUser = userService.readUser(adminUserId);

		String log = "accepted by "+adminUser.getUsername();

		AppAuthRequest aar = readAppAuth(appAuthRequestId);
		User clientuser = userService.readUser(selectedUserId);

		// 31*24*3600 = 2,678,400, which is 31 days in seconds.
		WebSession s = webSessionService.createSession(clientuser, 31*24*3600);


		aar.setStatus("accepted");
		aar.setWebSessionId(s.getWebSessionId());
		aar.setUserId(selectedUserId);
		aar.setLogInfo(log);
		connection.save("rtob__app_auth_request", "app_auth_request_id", aar);

		return s;
	}

	/**
	 * Updates status and log directly by id without reading the row first; with no admin id the
	 * log is just "rejected".
	 */
	public void rejectRequest(Integer appAuthRequestId, Integer adminUserId) throws SQLException {
		String log = "rejected";

		if(adminUserId != null)
			log = "rejected by "+userService.getUsername(adminUserId);

		connection.query("update rtob__app_auth_request set status = ?, log_info = ? where app_auth_request_id = ?", 
				new Object[] {"rejected",log,appAuthRequestId});
	}

	//sprawdzenie requesta aplikacji
	public synchronized WebSession doAppAuthRequest(String app_auth_request_uid) throws SQLException, JTBException, AuthenticationException {
		if(app_auth_request_uid == null)
			throw new InvalidArgument("No uid set");

		// int = id . uid
		int r = app_auth_request_uid.indexOf('.');
		if(r==-1)
			throw new InvalidArgument("Invalid uid");
		Integer reqid = NumberUtil.tryParseInt(app_auth_request_uid.substring(0,r));

		if(reqid == null)
			throw new InvalidArgument("Malformed uid");

		AppAuthRequest authreq = readAppAuth(reqid);
		if(authreq == null)
			throw new AuthenticationException("Request not found, try again");

		if(!authreq.getUuid().equals(app_auth_request_uid.substring(r+1)))
			throw new AuthenticationException("Invalid code");

		// A null result means the request is still waiting for an admin, and the caller is
		// expected to ask again.
		if("open".equals(authreq.getStatus()))
			return null;

		if("used".equals(authreq.getStatus()))
			throw new InvalidStateException("Request already used by other session");

		if("rejected".equals(authreq.getStatus()))
			throw new AuthenticationException("Request rejected");

		// An accepted request hands out its session only once. It is marked "used" straight away,
		// and the method is synchronized, so any later call gets the "already used" error.
		if("accepted".equals(authreq.getStatus())){
			WebSession s = webSessionService.readSessionById(authreq.getWebSessionId());
			connection.query("update rtob__app_auth_request set status = ? where app_auth_request_id = ?",
					new Object[] {"used",authreq.getAppAuthRequestId()});
			return s;
		}
		// Reached only for a status outside open, used, rejected and accepted.
		throw new InvalidStateException("Unknown error occured");
	}




}
