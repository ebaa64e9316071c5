/*
 * Gives typed access to the module's settings, stored through ErpConfig under r2b_ keys plus
 * hoursDefaultTimingType. Readers supply defaults when a value is unset, and setters for the
 * authentication method and timing type reject values outside their two allowed options. A single
 * shared instance comes from getInstance, and it takes appConfig from the container once, at
 * construction.
 */
package itx.r2b.conf;

import itx.erp.ErpObjectContainer;
import itx.erp.base.service.ActivityService;
import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;

import jtbcore.exception.ContainerException;
import jtbcore.exception.InvalidArgument;

public class RtobConf {

	protected static RtobConf instance = null;
	
	protected ErpConfig appConfig; 
	
	
	/**
	 * If the container lookup throws, the exception is only printed and appConfig stays null for
	 * this instance.
	 */
	public RtobConf() {
		try {
			appConfig = ErpObjectContainer.getInstance().getAppConfig();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void setApiActive(boolean b) throws SQLException, IOException {
		// Stored as "1" or "0", matching the integer comparison in isActive.
		appConfig.setSetting("r2b_active", b?"1":"0");
	}
	public boolean isActive() throws SQLException {
		// A missing value defaults to 0, and any value other than 1 counts as inactive.
		int i = appConfig.getSettingInt("r2b_active", 0);
		return i == 1;
	}

	public String getRelayName() throws SQLException {
		return appConfig.getSetting("r2b_relayName", "");
	}
	
	public String getRelayAlias() throws SQLException {
		return appConfig.getSetting("r2b_relayAlias", "");
	}
	public void setRelayAlias(String p) throws IOException, SQLException {
		appConfig.setSetting("r2b_relayAlias", p);
	}

	public String getPassword() throws SQLException {
		return appConfig.getSetting("r2b_password", "");
	}
	public void setPassword(String p) throws SQLException, IOException {
		appConfig.setSetting("r2b_password", p);
	}
	
	public String getAuthenticationMethod() throws SQLException {
		return appConfig.getSetting("r2b_authenticationMethod", "login_request");
	}

	public void setAuthenticationMethod(String m) throws SQLException, InvalidArgument, IOException {
		// Validation happens before the write, so a rejected value leaves the stored setting
		// unchanged.
		if(! ("login_request".equals(m) || "login".equals(m))) throw new InvalidArgument("Invalid method: " + m);
		appConfig.setSetting("r2b_authenticationMethod", m);
	}
	
	
	public String getAppUrl() throws SQLException {
		// Hosted mode ignores the stored value; locally, a null, empty or whitespace-only value
		// also falls back to the fixed URL.
		if(ErpObjectContainer.HOSTED) return "https://www.relay-service.example/app/"; 
		String s = appConfig.getSetting("r2b_appUrl");
		if(s == null || s.trim().length() == 0) return "https://www.relay-service.example/app/";
		return s;
	}
	public void setAppUrl(String p) throws IOException, SQLException {
		appConfig.setSetting("r2b_appUrl", p);
	}
	public String getAdminUrl() throws SQLException {
		if(ErpObjectContainer.HOSTED) return "https://admin.relay-service.example/" + getRelayName() + "/";
		String s = appConfig.getSetting("r2b_adminUrl");
		if(s == null || s.trim().length() == 0) return "http://localhost:" + appConfig.getServerPort() + "/";
		return s;
	}
	public void setAdminUrl(String p) throws IOException, SQLException {
		appConfig.setSetting("r2b_adminUrl", p);
	}

	
	
	public String getHoursDefaultTimingType() throws SQLException {
		String t = appConfig.getSetting("hoursDefaultTimingType");
		// A missing or unrecognised stored value reads as from_to.
		if(!("from_to".equals(t) || "duration".equals(t))) return "from_to";
		return t;
	}
	public void setHoursDefaultTimingType(String t, Integer reqUserId) throws SQLException, IOException, InvalidArgument, ContainerException {
		String prev = getHoursDefaultTimingType();
		// The comparison uses the effective value, so setting from_to while nothing is stored
		// returns here without logging or writing. A null t throws NullPointerException at this
		// call.
		if(t.equals(prev)) return;
		if(!("from_to".equals(t) || "duration".equals(t))) throw new InvalidArgument("Invalid timing type");
		ActivityService activityService = ErpObjectContainer.getInstance().getActivityService();
		// The activity is recorded before the setting is written, so a failed write still leaves
		// the activity entry.
		activityService.createActivityRef(reqUserId, "RtobSettings.hoursDefaultTimingType", null, "hours-default-timing", "Default timing type changed: " + prev + " => " + t, null);
		appConfig.setSetting("hoursDefaultTimingType", t);
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized RtobConf getInstance() {
		if(instance==null) {
			instance = new RtobConf();
		}
		return instance;
	}
}
