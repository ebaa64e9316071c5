/*
 * Records one block of work time as keyed properties in a map, plus a permission list kept outside
 * it. A new entry starts with status "open", report status "open", and a start time taken from
 * DateUtil.oclock(). setTimingType accepts only two values and throws on any other. Start and end
 * times and a duration are stored as separate fields, and nothing here derives one from another.
 * Name getters fall back to id-based labels, and getReportStatus reports a missing value as
 * "open".
 */
package itx.r2b.model;

import itx.erp.base.model.UserPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jtbcore.exception.InvalidArgument;
import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;
import jtbcore.util.DateUtil;

public class WorkHour implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();

	protected List<UserPermission> permissions = new ArrayList<UserPermission>();

	/**
	 * These defaults are written into the map created with the object, so a later setBaseStringMap
	 * call replaces them with whatever the new map holds.
	 */
	public WorkHour() {
		this.setStatus("open");
		this.setReportStatus("open");
		this.setStartTime(DateUtil.oclock());
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}

	public Integer getWorkHourId() {
		return bsm.getPropertyInt("work_hour_id");
	}

	public void setWorkHourId(Integer p) {
		bsm.setProperty("work_hour_id", p);
	}

	public Integer getCustomerId() {
		return bsm.getPropertyInt("customer_id");
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	public Integer getUserId() {
		return bsm.getPropertyInt("user_id");
	}

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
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

	public String getTimingType() {
		return bsm.getProperty("timing_type");
	}

	/**
	 * Only "from_to" and "duration" pass the check. Any other value, including null, throws
	 * InvalidArgument and leaves the stored timing type unchanged.
	 */
	public void setTimingType(String p) throws InvalidArgument {
		if("from_to".equals(p) == false &&
			"duration".equals(p) == false){
			
			throw new InvalidArgument("Invalid timing_type: " + p);
		}
		bsm.setProperty("timing_type", p);
	}

	public Date getStartTime() {
		return bsm.getPropertyDateTime("start_time");
	}

	public void setStartTime(Date p) {
		bsm.setProperty("start_time", p);
	}

	public Date getEndTime() {
		return bsm.getPropertyDateTime("end_time");
	}

	public void setEndTime(Date p) {
		bsm.setProperty("end_time", p);
	}

	/**
	 * Is stored apart from the start and end times, so setting those does not update this value.
	 */
	public Double getDuration() {
		return bsm.getPropertyDouble("duration");
	}

	public void setDuration(Double d) {
		bsm.setProperty("duration", d);
	}

	public String getStatus() {
		return bsm.getProperty("status");
	}

	public void setStatus(String p) {
		bsm.setProperty("status", p);
	}

	public void setReportStatus(String p) {
		bsm.setProperty("report_status", p);
	}

	/**
	 * Returns "open" when the stored value is null or empty, so callers never get an empty report
	 * status from this getter. The map still holds the raw value.
	 */
	public String getReportStatus() {
		String s = bsm.getProperty("report_status");
		if (s == null || s.length() == 0) {
			return "open";
		} else {
			return s;
		}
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
	 * Returns the stored name, otherwise "user-" followed by the user id (id 7 gives "user-7"),
	 * otherwise null.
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
	 * Returns the stored customer name, otherwise "customer-" followed by the customer id,
	 * otherwise null.
	 */
	public String getCustomerName() {
		String c = bsm.getProperty("customer_name");
		if (c != null) {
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
