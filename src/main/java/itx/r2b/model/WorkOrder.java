/*
 * Describes a work order as keyed properties in a map, plus three lists kept in separate fields:
 * filled widgets, attached files and permissions. The constructor stores status "open". Fixed keys
 * hold a description, a location text, the order date, customer and user ids, a status and
 * timestamps. Name getters prefer stored names and otherwise build labels from the ids. Because
 * the lists sit outside the map, setBaseStringMap replaces only the map fields and keeps the
 * widgets, files and permissions.
 */
package itx.r2b.model;

import itx.erp.base.model.UserPermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WorkOrder implements BaseStringMapObject{

	protected BaseStringMap bsm = new BaseStringMap();

	/**
	 * This list, files and permissions are each returned and stored by reference, so callers share
	 * them with the order.
	 */
	protected List<WorkWidget> widgets = new ArrayList<>();
	
	protected List<WorkOrderFile> files = new ArrayList<>();
	
	protected List<UserPermission> permissions = new ArrayList<>();

	public WorkOrder() {
		this.setStatus("open");
	}

	/**
	 * Returns the stored username, otherwise "user-" plus the user id, otherwise null.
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
	 * Returns the stored customer name, otherwise "customer-" plus the customer id, otherwise
	 * null.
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
	
	public List<WorkWidget> getWidgets() {
		return widgets;
	}

	public void setWidgets(List<WorkWidget> widgets) {
		this.widgets = widgets;
	}

	/**
	 * Assigns a new empty list, leaving any list the caller obtained earlier from getWidgets
	 * unchanged.
	 */
	public void clearWidgets() {
		this.widgets = new ArrayList<WorkWidget>();
	}

	/**
	 * Appends to whatever list is current, so after setWidgets(null) this throws
	 * NullPointerException.
	 */
	public void addWidget(WorkWidget w) {
		this.widgets.add(w);
	}

	public List<WorkOrderFile> getFiles() {
		return files;
	}

	public void setFiles(List<WorkOrderFile> files) {
		this.files = files;
	}

	/**
	 * Works like clearWidgets: the old list object is not emptied.
	 */
	public void clearFiles() {
		this.files = new ArrayList<WorkOrderFile>();
	}

	public void addFile(WorkOrderFile f) {
		this.files.add(f);
	}

	public List<UserPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<UserPermission> permissions) {
		this.permissions = permissions;
	}

	public Integer getWorkOrderId() {
		return bsm.getPropertyInt( "work_order_id" );
	}

	public void setWorkOrderId(Integer p) {
		bsm.setProperty("work_order_id", p);
	}

	public String getDescription() {
		return bsm.getProperty("description");
	}

	public void setDescription(String p) {
		bsm.setProperty("description", p);
	}

	public String getLocationText() {
		return bsm.getProperty("location_text");
	}

	public void setLocationText(String p) {
		bsm.setProperty("location_text", p);
	}

	public Date getOrderDate() {
		return bsm.getPropertyDateTime("order_date");
	}

	public void setOrderDate(Date p) {
		bsm.setProperty("order_date", p);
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

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
