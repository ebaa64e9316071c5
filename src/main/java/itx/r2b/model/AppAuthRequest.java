/*
 * Holds one authorization request as a set of keyed properties in a single map, with typed getters
 * and setters that each read or write one fixed key. Three setters shorten long strings before
 * storing them. getCookieValue builds its result from two of the stored fields. Swapping the map
 * through setBaseStringMap replaces every field at once, because no field is kept outside it.
 */
package itx.r2b.model;

import java.util.Date;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class AppAuthRequest implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getAppAuthRequestId() {
		return bsm.getPropertyInt( "app_auth_request_id" );
	}

	public void setAppAuthRequestId(Integer id) {
		bsm.setProperty("app_auth_request_id", id);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt( "user_id" );
	}

	public void setUserId(Integer id) {
		bsm.setProperty("user_id", id);
	}

	public Integer getWebSessionId() {
		return bsm.getPropertyInt( "web_session_id" );
	}

	public void setWebSessionId(Integer id) {
		bsm.setProperty("web_session_id", id);
	}

	public String getInputName() {
		return bsm.getProperty( "input_name" );
	}

	/**
	 * A string longer than 128 characters is cut to its first 128, so a 200-character name keeps
	 * characters 0 to 127. Null is stored as given.
	 */
	public void setInputName(String n) {
		if (n != null && n.length() > 128) {
			n = n.substring(0, 128);
		}
		bsm.setProperty("input_name", n);
	}

	public String getUuid() {
		return bsm.getProperty( "uuid" );
	}

	public void setUuid(String n) {
		bsm.setProperty("uuid", n);
	}

	public String getIp() {
		return bsm.getProperty( "ip" );
	}

	public void setIp(String n) {
		bsm.setProperty("ip", n);
	}

	public String getUserAgent() {
		return bsm.getProperty( "user_agent" );
	}

	/**
	 * Uses the same truncation rule as setInputName, with a limit of 256 characters.
	 */
	public void setUserAgent(String n) {
		if (n != null && n.length() > 256) {
			n = n.substring(0, 256);
		}
		bsm.setProperty("user_agent", n);
	}

	public String getStatus() {
		return bsm.getProperty( "status" );
	}

	public void setStatus(String n) {
		bsm.setProperty("status", n);
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime( "created" );
	}

	public void setCreated(Date d) {
		bsm.setProperty("created", d);
	}
	
	/**
	 * Joins the id and the uuid with a dot, so id 42 and uuid "abc" give "42.abc". String
	 * concatenation writes a missing part as "null".
	 */
	public String getCookieValue() {
		return this.getAppAuthRequestId() + "." + this.getUuid();
	}

	public String getLogInfo() {
		return bsm.getProperty("log_info");
	}

	/**
	 * Uses the same truncation rule, with a limit of 512 characters.
	 */
	public void setLogInfo(String n) {
		if (n != null && n.length() > 512) {
			n = n.substring(0, 512);
		}
		bsm.setProperty("log_info", n);
	}
	
	/**
	 * Has no setter, so a value appears only when the map is filled with a "username" key from
	 * outside.
	 */
	public String getUsername() {
		return bsm.getProperty( "username" );
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
