/*
 * Holds one feedback entry as keyed properties in a map, plus a permission list kept in a separate
 * field. Ids for customer and user, a deadline, a type, descriptions, a status and timestamps are
 * read and written under fixed keys. For display, getUsername and getCustomerName prefer a stored
 * name and otherwise build a label from the matching id. Replacing the map leaves the permission
 * list as it was.
 */
package itx.r2b.model;

import itx.erp.base.model.UserPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WorkFeedback implements BaseStringMapObject{

	protected BaseStringMap bsm = new BaseStringMap();

	/**
	 * Is not stored in the map, so setBaseStringMap neither fills nor clears it.
	 */
	protected List<UserPermission> permissions = new ArrayList<>();

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}
	
	public Integer getWorkFeedbackId() {
		return bsm.getPropertyInt( "work_feedback_id" );
	}

	public void setWorkFeedbackId(Integer p) {
		bsm.setProperty("work_feedback_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt( "customer_id" );
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt( "user_id" );
	}

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
	}

	/**
	 * Reads the deadline as a date-time value, the same way the created and edited stamps are
	 * read.
	 */
	public Date getDeadline() {
		return bsm.getPropertyDateTime("deadline");
	}

	public void setDeadline(Date p) {
		bsm.setProperty("deadline", p);
	}

	public String getFeedbackType() {
		return bsm.getProperty("feedback_type");
	}

	public void setFeedbackType(String p) {
		bsm.setProperty("feedback_type", p);
	}

	public String getShortDescription() {
		return bsm.getProperty("short_description");
	}

	public void setShortDescription(String p) {
		bsm.setProperty("short_description", p);
	}

	public String getLongDescription() {
		return bsm.getProperty("long_description");
	}

	public void setLongDescription(String p) {
		bsm.setProperty("long_description", p);
	}

	public String getStatus() {
		return bsm.getProperty("status");
	}

	public void setStatus(String p) {
		bsm.setProperty("status", p);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date p) {
		bsm.setProperty("edited", p);
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date p) {
		bsm.setProperty("created", p);
	}

	/**
	 * Returns the stored "username" when present. When it is absent and a user id is set, it
	 * builds a label instead, so user id 7 gives "user-7". With neither, it returns null. Only
	 * null triggers the fallback, so an empty stored name is returned as is.
	 */
	public String getUsername() {
		String u = bsm.getProperty("username");
		if (u != null) {
			return u;
		}
		if (u == null && this.getUserId() != null) {
			return "user-" + getUserId();
		}
		return null;
	}

	/**
	 * Uses the same fallback as getUsername: a stored "customer_name" wins, otherwise customer id
	 * 12 gives "customer-12", and with neither the result is null.
	 */
	public String getCustomerName() {
		String c = bsm.getProperty("customer_name");
		if(c != null) {
			return c;
		}
		if (c == null && this.getCustomerId() != null) {
			return "customer-" + getCustomerId();
		}
		return null;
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
