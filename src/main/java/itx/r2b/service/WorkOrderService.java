/*
 * Manages work orders and their child records: widgets, linked files and user or group
 * permissions, all kept in rtob__ tables. readWork checks the requester's access and then
 * assembles an order with customer and user names, widget report statuses, files and permissions.
 * save and saveApp call readWork first to load the old state, rewrite the children, and record an
 * activity that compares the old and new versions. searchWork builds a filtered listing that
 * applies the same access rules as SQL, and autoUpdateStatus derives an order's status from its
 * widgets' report statuses.
 */
package itx.r2b.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.ActivityService;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.UserService;
import itx.erp.customer.service.CustomerService;
import itx.r2b.model.WorkOrder;
import itx.r2b.model.WorkOrderFile;
import itx.r2b.model.WorkWidget;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.QueryBuilder;
import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;
import jtbcore.exception.InvalidArgument;
import jtbcore.exception.InvalidStateException;
import jtbcore.exception.JTBException;
import jtbcore.exception.ObjectNotFoundException;
import jtbcore.model.BaseStringMap;
import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;

/**
 * Uses the inherited connection, queryToObject, queryToList and saveActivity from ErpServiceBase,
 * and the collaborating services injected through the setters below.
 */
public class WorkOrderService extends ErpServiceBase {
	
	/**
	 * Field paths, including nested widget, file and group paths, that the activity log records
	 * when an order is created (logNew), changed (logChange) or deleted (logDelete).
	 */
	final String[] workOrderLogFields = {"customerId", "userId", "description", "location", "orderDate", "status", "widgets.widgetType", "widgets.widgetLabel", "widgets.widgetValue1", "files.dbFileId", "usersGroups.description"};
	
	/**
	 * These services are set from outside through the setters, and they must be set before any
	 * method runs, since the methods call them without null checks.
	 */
	protected CustomerService customerService;
	protected UserService userService;
	protected GroupService groupService;
	protected UserPermissionService userPermissionService;
	protected ReportStatusService reportStatusService;
	protected ActivityService activityService;
	
	public CustomerService getCustomerService() {
		return customerService;
	}
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	public GroupService getGroupService() {
		return groupService;
	}
	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}
	public UserPermissionService getUserPermissionService() {
		return userPermissionService;
	}
	public void setUserPermissionService(UserPermissionService userPermissionService) {
		this.userPermissionService = userPermissionService;
	}
	public ReportStatusService getReportStatusService() {
		return reportStatusService;
	}
	public void setReportStatusService(ReportStatusService reportStatusService) {
		this.reportStatusService = reportStatusService;
	}
	public ActivityService getActivityService() {
		return activityService;
	}
	public void setActivityService(ActivityService activityService) {
		this.activityService = activityService;
	}
	/**
	 * Admins skip every access check. Any other user needs an access method for
	 * "up.rtob_work_orders": "none" is refused, "full" can read any order, and any other value
	 * falls back to a per-record check against the order's permissions.
	 */
	public WorkOrder readWork(Integer workOrderId, Integer reqUserId) throws SQLException, JTBException {
		User reqUser = userService.readUser(reqUserId);
		if(!reqUser.isAdmin()) {
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_orders");
			if(accessMethod.equals("none")) {
				throw new AuthorizationException("No access to work orders");
			}
			if(!accessMethod.equals("full")) {
				userPermissionService.checkAccess(reqUser, "work_order", workOrderId);
			}
		}
				
		// The access check runs before this lookup, so a user without rights gets an authorization
		// error even for an id that does not exist.
		WorkOrder wo = queryToObject(WorkOrder.class,"select * from rtob__work_order where work_order_id = ?", new Object[]{workOrderId});
		if(wo == null) {
			throw new ObjectNotFoundException("WorkOrder not found ("+workOrderId+")");
		}
		// Display names go into the order's string map rather than its fields, so they are only
		// looked up when the matching id is set.
		if(wo.getCustomerId() != null) {
			String customerName = customerService.getCustomerName(wo.getCustomerId());
			wo.getBaseStringMap().setProperty("customer_name", customerName);
		}
		if(wo.getUserId() != null) {
			String username = userService.getUsername(wo.getUserId());
			wo.getBaseStringMap().setProperty("username", username);
		}
		// Each widget's report status lives in a separate status table keyed by "work_widget" and
		// the widget id, so it is looked up once per widget.
		List<WorkWidget> widgets = queryToList(WorkWidget.class, "select * from rtob__work_widget where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		for(int x=0; x<widgets.size(); x++) {
			WorkWidget ww = widgets.get(x);
			String reportStatus = reportStatusService.getRefStatus("work_widget", ww.getWorkWidgetId());
			ww.setReportStatus(reportStatus);
		}
		wo.setWidgets(widgets);
		// File rows are joined with base__db_file so each link carries the stored file's path,
		// size, original name and timestamps; the timestamps are aliased so they do not clash with
		// the link row's own columns.
		List<WorkOrderFile> files = queryToList(WorkOrderFile.class, "select wof.*, f.path, f.size, f.original_filename, f.edited file_edited, f.created file_created from rtob__work_order_file wof join base__db_file f on (wof.db_file_id = f.db_file_id) where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		wo.setFiles(files);
		List<UserPermission> perms = userPermissionService.readByRef("work_order", wo.getWorkOrderId());
		wo.setPermissions(perms);
		
		return wo;
	}
	
	/**
	 * Full save: the order, its widgets, files and permissions are replaced by whatever the caller
	 * sends. For an existing order, readWork also enforces the caller's access and supplies the
	 * old state used for row reuse and the change log.
	 */
	public void save(WorkOrder wo, Integer userId) throws IOException, SQLException, JTBException {
		boolean isNew = true;
		WorkOrder old = null;
		if(wo.getWorkOrderId() != null) {
			old = readWork(wo.getWorkOrderId(), userId);
			isNew = false;
		}
		// Widgets and files below are attached using the work order id read from wo after this
		// save.
		connection.save("rtob__work_order", "work_order_id", wo);
		
		int x;
		// Widget rows are matched to old rows by position, not by id. With 3 old widgets and 2 new
		// ones, positions 0 and 1 overwrite the old rows' ids, and the loop after this one deletes
		// the old row at position 2.
		for(x=0; x<wo.getWidgets().size(); x++) {
			WorkWidget w = wo.getWidgets().get(x);
			if(old != null && x < old.getWidgets().size()) {
				Integer wid = old.getWidgets().get(x).getWorkWidgetId();
				w.setWorkWidgetId(wid);
			} else {
				w.setWorkWidgetId(null);
			}
			w.setWorkOrderId(wo.getWorkOrderId());
			w.setSort(x);
			connection.save("rtob__work_widget", "work_widget_id", w);
			// A report status is written only when it is non-empty, so a blank status leaves any
			// existing status row untouched.
			if(w.getReportStatus() != null && w.getReportStatus().length() > 0) {
				reportStatusService.setRefStatus("work_widget", w.getWorkWidgetId(), w.getReportStatus());
			}
		}
		// x still holds the number of new widgets here, so this loop starts at the first old
		// widget that had no new counterpart.
		if(old != null) {
			for(; x<old.getWidgets().size(); x++) {
				Integer wid = old.getWidgets().get(x).getWorkWidgetId();
				connection.query("delete from rtob__work_widget where work_widget_id = ?",new Object[]{wid});
			}
		}	
		
		// Files use the same positional reuse and trailing deletion as widgets, and x is reset to
		// 0 for this pass.
		for(x=0; x<wo.getFiles().size(); x++) {
			WorkOrderFile wof = wo.getFiles().get(x);
			if(old != null && x < old.getFiles().size()) {
				Integer wof_id = old.getFiles().get(x).getWorkOrderFileId();
				wof.setWorkOrderFileId(wof_id);
			} else {
				wof.setWorkOrderFileId(null);
			}
			wof.setWorkOrderId(wo.getWorkOrderId());
			wof.setSort(x);
			connection.save("rtob__work_order_file", "work_order_file_id", wof);
		}
		if(old != null) {
			for(; x<old.getFiles().size(); x++) {
				Integer wof_id = old.getFiles().get(x).getWorkOrderFileId();
				connection.query("delete from rtob__work_order_file where work_order_file_id = ?",new Object[]{wof_id});
			}
		}
		// Permissions are replaced with the list carried on wo, and the activity is logged only
		// after all writes have finished.
		userPermissionService.savePermissions("work_order", wo.getWorkOrderId(), wo.getPermissions());
		logWorkOrder(wo, old, userId);
	}
	
	/**
	 * saving work from APP, only user editable fields and widgets with open report status are changed
	 * @param changed
	 * @param userId
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 */
	public void saveApp(WorkOrder changed, Integer userId) throws IOException, SQLException, JTBException {
		// The order is read twice so that old stays untouched for the change log, while wo is
		// edited and saved. Both the prev widgets matched below and the widgets they are merged
		// into come from wo.
		WorkOrder old = null;
		WorkOrder wo = null;
		if(changed.getWorkOrderId() != null) {
			old = readWork(changed.getWorkOrderId(), userId);
			wo = readWork(changed.getWorkOrderId(), userId);
		} 
		if(wo == null) {
			wo = changed; 	// creating new work order	
			wo.setUserId(userId);
		} else {
			// partial save. map only fields that user could modify
			wo.setCustomerId(changed.getCustomerId());
			wo.setDescription(changed.getDescription());
			wo.setLocationText(changed.getLocationText());
			wo.setOrderDate(changed.getOrderDate());
			wo.setStatus(changed.getStatus());
		}
		
		connection.save("rtob__work_order", "work_order_id", wo);
		
		// Collects the ids of widgets that are kept by this save; the delete pass uses it to spare
		// them.
		ArrayList<Integer> ww_ids = new ArrayList<Integer>();
		
		for(int x=0; x<changed.getWidgets().size(); x++) {
			WorkWidget w = changed.getWidgets().get(x);
			WorkWidget prev = null;
			// Unlike save, widgets are matched by id here. An id that does not belong to this
			// order is treated as a new widget.
			if(old != null && w.getWorkWidgetId() != null) {
				for(WorkWidget old_ww:wo.getWidgets()) {
					if(old_ww.getWorkWidgetId().equals(w.getWorkWidgetId())) {
						prev = old_ww;
						break;
					}
				}
			}
			if(prev != null) {
				// An open widget accepts only a new label and value; its type and other stored
				// fields come from prev. A widget in any other status is locked and only its sort
				// position changes. Example: with old widgets A(10, open), B(11, processed) and
				// C(12, open), sending [B, A'] sets B's sort to 0, saves A' as row 10 with sort 1,
				// and deletes C.
				if("open".equals(prev.getReportStatus())) {
					// saving logic for open status
					// value can be changed, but not the widget type
					prev.setWidgetLabel(w.getWidgetLabel());
					prev.setWidgetValue1(w.getWidgetValue1());
					w = prev;
					// continue normal save of widget
				} else {
					ww_ids.add(prev.getWorkWidgetId());
					//prevent saving, only update sort 
					connection.query("update rtob__work_widget set sort = ? where work_widget_id = ?", new Object[]{x, prev.getWorkWidgetId()});
					continue;
				}	
			} else {
				// widget not part of this work order, save as new widget
				w.setWorkWidgetId(null);
			}
			w.setWorkOrderId(wo.getWorkOrderId());
			w.setSort(x);
			// A widget without a type is not saved and its id is not recorded, so a new typeless
			// widget is dropped.
			if(w.getWidgetType() != null) {
				// only save with valid widget type (dont save orphans)
				Integer wwid = connection.save("rtob__work_widget", "work_widget_id", w);
				ww_ids.add(wwid);
			}
		}
		// Only open widgets can be removed. A widget in any other status stays even if the app no
		// longer sends it.
		if(old != null) {
			for(int y=0; y < old.getWidgets().size(); y++) {
				WorkWidget ww = old.getWidgets().get(y);
				if("open".equals(ww.getReportStatus())) {
					Integer wid = ww.getWorkWidgetId();
					if(ww_ids.indexOf(wid) == -1) {
						connection.query("delete from rtob__work_widget where work_widget_id = ?",new Object[]{wid});
					}
				} 
			}
		}	
		// Permissions are written only for a new order, using defaultPermissions; the existing
		// permissions of an order are never changed through the app.
		if(old == null) {
			List<UserPermission> ups = defaultPermissions(userId);
			userPermissionService.savePermissions("work_order", wo.getWorkOrderId(), ups);
		}
		logWorkOrder(wo, old, userId);
	}

	/**
	 * old being null marks a creation. In that case the tracked fields of wo are logged as new
	 * values; otherwise they are diffed against old.
	 */
	protected void logWorkOrder(WorkOrder wo, WorkOrder old, Integer userId) throws SQLException, JTBException, IOException {
		boolean isNew = old == null;
		Activity a = new Activity();
		a.setUserId(userId);
		
		String customerName = customerService.getCustomerName(wo.getCustomerId());
		if(isNew) {
			a.setShortDescription("Work order created, "+customerName+" - "+wo.getDescription());
			a.setCode("work-order-created");
			a.logNew(wo, workOrderLogFields);
		} else {
			a.setShortDescription("Work order changed, "+customerName+" - "+wo.getDescription());
			a.setCode("work-order-updated");
			a.logChange(old, wo, workOrderLogFields);
		}
		a.setRefObject(WorkOrder.class.getName());
		a.setRefId(wo.getWorkOrderId());
		a.setCustomerId(wo.getCustomerId());
		saveActivity(a);
	}
	
	/**
	 * Returns null when the file is already linked to the order. Otherwise the link is appended
	 * after the highest existing sort: an order with no files gets sort 1, and one whose max sort
	 * is 4 gets 5.
	 */
	public Integer linkFile(Integer workOrderId, Integer dbFileId) throws SQLException, IOException {

		Integer count = connection.queryValue("select count(*) from rtob__work_order_file where work_order_id = ? and db_file_id = ?", Integer.class, new Object[]{workOrderId, dbFileId});
		if(count > 0) {
			return null;
		}
		
		Integer lastSort = connection.queryValue("select max(sort) from rtob__work_order_file where work_order_id = ?", Integer.class, new Object[]{workOrderId});
		if(lastSort == null) {
			lastSort = 0;	
		}
		
		WorkOrderFile wof = new WorkOrderFile();
		wof.setWorkOrderId(workOrderId);
		wof.setDbFileId(dbFileId);
		wof.setSort(lastSort+1);

		return connection.save("rtob__work_order_file", "work_order_file_id", wof);
	}
	
	/**
	 * readWork enforces access, and it supplies the data the activity needs after the rows are
	 * gone. Only orders whose status is "open" can be deleted.
	 */
	public void deleteWork(Integer workOrderId, Integer loggedIn_userId) throws SQLException, JTBException, IOException {
		WorkOrder wo = readWork(workOrderId, loggedIn_userId);
		if(!"open".equals(wo.getStatus())) {
			throw new InvalidStateException("Unable to delete WorkOrder, status not set to 'open'");
		}
		// The order row, its group links, file links, widgets and permissions are all removed; the
		// linked base__db_file rows themselves are not deleted here.
		connection.query("delete from rtob__work_order where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		connection.query("delete from rtob__work_order_user_group where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		connection.query("delete from rtob__work_order_file where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		connection.query("delete from rtob__work_widget where work_order_id = ?", new Object[]{wo.getWorkOrderId()});
		userPermissionService.deletePermissions("work_order", workOrderId);
		
		Activity a = new Activity();
		a.setUserId(loggedIn_userId);
		a.setShortDescription("Work Order deleted, "+wo.getDescription());
		a.setCode("work-order-deleted");
		a.logDelete(wo, workOrderLogFields);
		a.setRefObject(WorkOrder.class.getName());
		a.setRefId(wo.getWorkOrderId());
		a.setCustomerId(wo.getCustomerId());
		saveActivity(a);
	}
	
	/**
	 * Every recognised key in opts adds a WHERE condition, so the conditions narrow the result
	 * together. The same opts map is passed to QueryResult.fill at the end.
	 */
	public QueryResult<WorkOrder> searchWork(Map<String, Object> opts, Integer reqUserId) throws SQLException, AuthorizationException {
		
		if(opts == null) {
			opts = new HashMap<String, Object>();
		}
		
		QueryBuilder qb = new QueryBuilder(connection);
		qb.setTable("rtob__work_order");
		qb.addSelectField("rtob__work_order", "work_order_id");
		qb.addSelectField("rtob__work_order", "description");
		qb.addSelectField("rtob__work_order", "customer_id");
		qb.addSelectField("rtob__work_order", "user_id");
		qb.addSelectField("rtob__work_order", "order_date");
		qb.addSelectField("rtob__work_order", "status");
		qb.addSelectField("rtob__work_order", "edited");
		qb.addSelectField("rtob__work_order", "created");
		qb.addSelectField("customer__customer", "customer_name");
		qb.addLeftJoin("customer__customer", "customer__customer.customer_id = rtob__work_order.customer_id");
		qb.addSelectField("base__user", "username");
		qb.addLeftJoin("base__user", "base__user.user_id = rtob__work_order.user_id");
		
		if(opts.containsKey("cid")) {
			Integer customerId = NumberUtil.tryParseInt(opts.get("cid"), null);
			if(customerId != null) {
				qb.addWhere("rtob__work_order.customer_id = ?", new Object[]{customerId});
			}
		}	
		// uid may be an Integer or a String. A string may carry a "user-" prefix, so "user-12" and
		// "12" both filter on user 12. A string that does not parse adds no filter.
		if(opts.containsKey("uid")) {
			if(opts.get("uid") instanceof String) {
				String uid = (String)opts.get("uid");
				Integer userId = null;
				if(uid.startsWith("user-")) {
					userId = NumberUtil.tryParseInt(uid.substring(5));
				} else {
					userId = NumberUtil.tryParseInt(uid);
				}
				if(userId != null) {
					qb.addWhere("rtob__work_order.user_id = ?", new Object[]{userId});
				}
			}			
			if(opts.get("uid") instanceof Integer) {
				qb.addWhere("rtob__work_order.user_id = ?", new Object[]{opts.get("uid")});
			}			
		}
		// The dates are widened to the whole day: startDate from 00:00:00 and endDate up to
		// 23:59:59, so an order on the end date still matches.
		if(opts.get("startDate") instanceof Date) {
			qb.addWhere("order_date >= ?", new Object[]{DateUtil.date2string((Date)opts.get("startDate"))+" 00:00:00"});
		}
		if(opts.get("endDate") instanceof Date) {
			qb.addWhere("order_date <= ?", new Object[]{DateUtil.date2string((Date)opts.get("endDate"))+" 23:59:59"});
		}
		
		if(opts.get("status") instanceof String) {
			String status = ((String)opts.get("status")).trim();
			if(status.length()>0) {
				qb.addWhere("rtob__work_order.status = ?", new Object[]{status});
			}
		}
		
		// q supports "user-<id>" and "customer-<id>" shortcuts. Any other text is matched as a
		// substring of the description, customer name and user fields. Numeric text also matches
		// the order id exactly.
		if(opts.get("q") instanceof String) {
			String q = ((String)opts.get("q")).trim();
			if(q.startsWith("user-")){
				Integer userId = NumberUtil.tryParseInt(q.substring(5));
				if(userId != null) {
					qb.addWhere("rtob__work_order.user_id = ?", new Object[]{userId});
				}
			} else if(q.startsWith("customer-")){
				Integer customerId = NumberUtil.tryParseInt(q.substring(9));
				if(customerId != null) {
					qb.addWhere("rtob__work_order.customer_id = ?", new Object[]{customerId});
				}				
			} else if(q.length()>0) {
				if(NumberUtil.isNumeric(q)) {
					qb.addWhere("concat_ws(' ', rtob__work_order.description, customer__customer.customer_name, base__user.username, base__user.firstname, base__user.lastname, base__user.email) LIKE ? OR rtob__work_order.work_order_id = ?", new Object[]{"%"+q+"%", q});
				} else {
					qb.addWhere("concat_ws(' ', rtob__work_order.description, customer__customer.customer_name, base__user.username, base__user.firstname, base__user.lastname, base__user.email) LIKE ?", new Object[]{"%"+q+"%"});
				}
				
			}
		}	
		// A null reqUserId skips all access filtering. For a non-admin without "full" access,
		// results are limited to orders granted to the user or to one of the user's groups. For
		// user 5 in groups 2 and 3, the filter is "user_id = 5 or group_id in (2, 3)".
		if(reqUserId != null) {
			User reqUser = userService.readUser(reqUserId);
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_orders");
			if(!reqUser.isAdmin() && "none".equals(accessMethod)) {
				throw new AuthorizationException("No access to work orders");
			}
			if(!reqUser.isAdmin() && !"full".equals(accessMethod)) {
				String groupFilter = "";
				if(reqUser.getGroup().size() > 0) {
					for(UserGroup ug:reqUser.getGroup()) {
						if(groupFilter.length() != 0) {
							groupFilter += ", ";
						}
						groupFilter += ug.getUserGroupId();
					}
				}
				String sqlPermissionFilter = "select ref_id from base__user_permission where (user_id = "+reqUserId+" "+(groupFilter.length()>0 ? "or group_id in ("+groupFilter+")" : "")+")  and ref_object='work_order'";
				qb.addWhere("rtob__work_order.work_order_id IN ("+sqlPermissionFilter+") ", new Object[0]);
			}
		}
		// lastEdited is cast to Integer and used as a row limit; both branches sort by most
		// recently edited.
		if(opts.get("lastEdited") != null) {
			Integer lastEdited = (Integer)opts.get("lastEdited");
			qb.setRawOrderBy("rtob__work_order.edited desc");
			qb.setLimit(lastEdited);
		} else {
			
			qb.setRawOrderBy("rtob__work_order.edited desc");
		}
		// When q parses as a whole number, for example "42", order 42 is sorted first and the rest
		// keep the edited order.
		Integer int_q = opts.get("q") != null ? NumberUtil.tryParseInt(opts.get("q").toString()) : null;
		if(int_q != null) {
			// exact id match first
			String orderBy = "rtob__work_order.work_order_id = "+int_q+" desc, "+qb.getRawOrderBy();
			qb.setRawOrderBy(orderBy);
		}
		
		ResultSet rs = qb.queryResultSet();
		QueryResult<WorkOrder> qr = new QueryResult<WorkOrder>();
		qr.fill(opts, WorkOrder.class, rs);
		rs.close();
		return qr;
	}
	
	/**
	 * Grants "write" to the user, to each of the user's groups, and to every default-selected
	 * group the user is not already in. contains relies on UserGroup equality to avoid adding a
	 * group twice.
	 */
	public List<UserPermission> defaultPermissions(Integer userId) throws SQLException, JTBException {
		User user = userService.readUser(userId);
		List<UserPermission> ups = new ArrayList<UserPermission>();
		UserPermission up_user = new UserPermission();
		up_user.setAccessMethod("write");
		up_user.setUserId(userId);
		up_user.getBaseStringMap().setProperty("username", user.getUsername());
		ups.add(up_user);
		for(UserGroup ug:user.getGroup()) {
			UserPermission up_group = new UserPermission();
			up_group.setAccessMethod("write");
			up_group.setGroupId(ug.getUserGroupId());
			up_group.getBaseStringMap().setProperty("group_name", ug.getGroupName());
			ups.add(up_group);
		}
		List<UserGroup> ugs = groupService.readDefaultSelected();
		for(UserGroup ug:ugs) {
			if(user.getGroup().contains(ug)) {
				//skip groups already added from the user's own groups
				continue;
			}
			UserPermission up_group = new UserPermission();
			up_group.setAccessMethod("write");
			up_group.setGroupId(ug.getUserGroupId());
			up_group.getBaseStringMap().setProperty("group_name", ug.getGroupName());
			ups.add(up_group);
		}
		return ups;
	}
	/**
	 * Writes one "file-unlink" activity per distinct work order linked to the file. The ids list
	 * keeps an order linked more than once from getting a second activity.
	 */
	public void logFileDeletion(DbFile f, Integer reqUserId) throws SQLException, JTBException, IOException {
		String sql = "select * from rtob__work_order_file where db_file_id = ?";
		List<WorkOrderFile> l = queryToList(WorkOrderFile.class, sql, new Object[]{f.getDbFileId()});
		List<Integer> ids = new ArrayList<Integer>();
		for(WorkOrderFile wof:l) {
			if(ids.contains(wof.getWorkOrderId())) {
				continue;
			}
			Activity a = new Activity();
			a.setRefObject(WorkOrder.class.getName());
			a.setRefId(wof.getWorkOrderId());
			a.setShortDescription("File unlinked (deletion): "+f.getOriginalFilename());
			a.setCode("file-unlink");
			a.addValue("refDescription", f.getRefDescription(), null);
			a.setUserId(reqUserId);
			saveActivity(a);
			ids.add(wof.getWorkOrderId());
			connection.query("delete from rtob__work_order_file where work_order_file_id = ?", new Object[]{wof.getWorkOrderFileId()});
		}
	}

	/**
	 * Setting the status it already has is a no-op, so no activity is written. Otherwise the old
	 * and new statuses appear in the activity text, for example "open => inprogress".
	 */
	protected void updateWorkOrderStatus(Integer workOrderId, String newStatus, Integer reqUserId) throws SQLException, JTBException, IOException {
		if(newStatus == null) {
			throw new InvalidArgument("newStatus can't be null");
		}
		// Unlike readWork, this lookup performs no access check and does not test for a missing
		// order.
		WorkOrder wo = queryToObject(WorkOrder.class, "select * from rtob__work_order where work_order_id = ?", new Object[]{workOrderId});
		if(newStatus.equals(wo.getStatus())) {
			return;
		}
		connection.query("update rtob__work_order set status = ? where work_order_id = ?", new Object[] {newStatus, wo.getWorkOrderId()});
		activityService.createActivityRef(reqUserId, WorkOrder.class.getName(), wo.getWorkOrderId(), "status-update", "Auto status update: "+wo.getStatus()+" => "+newStatus, null);
	}
	public void autoUpdateStatus(Integer workOrderId, Integer reqUserId) throws SQLException, JTBException, IOException {
		// derives the work order status from the report status of its widgets:
		//  - no counted statuses or any open => unchanged
		//  - any inprogress => inprogress
		//  - only cancelled => cancelled
		//  - any processed, no inprogress => processed
		
		List<BaseStringMap> recs = connection.queryBsmList("select ww.work_widget_id, ww.widget_type, rs.status from rtob__work_widget ww left join rtob__report_record_status rs on (rs.ref_table='work_widget' and rs.ref_id = ww.work_widget_id) where ww.work_order_id = ?",new Object[] {workOrderId});
		int openCount=0;	
		int inprogressCount=0;
		int cancelledCount=0;
		int processedCount=0;
		// Widgets without a status row get a null status from the left join and are counted
		// nowhere, as are statuses other than these four.
		for(BaseStringMap rec:recs) {
			String wt = rec.getProperty("widget_type");
			if("SFNoteWidget".equals(wt) || "SFCheckboxWidget".equals(wt)) {
				// note and checkbox widgets are not counted
			} else {
				String rs = rec.getProperty("status");
				if("open".equals(rs)) {
					openCount++;
				} else if("inprogress".equals(rs)) {
					inprogressCount++;
				} else if("cancelled".equals(rs)) {
					cancelledCount++;
				} else if("processed".equals(rs)) {
					processedCount++;
				}
			}
		}
		// Example: processed, cancelled and a note widget leave open and inprogress at 0 with
		// processed at 1, so the order becomes processed. Inprogress plus processed gives
		// inprogress, because the processed rule requires no inprogress widgets.
		if(openCount == 0 && inprogressCount == 0 && cancelledCount == 0 && processedCount == 0) {
			return;
		}
		if(openCount != 0) {
			return;
		}
		if(inprogressCount > 0) {
			updateWorkOrderStatus(workOrderId, "inprogress", reqUserId);
		}
		if(inprogressCount == 0 && processedCount == 0 && cancelledCount > 0) {
			updateWorkOrderStatus(workOrderId, "cancelled", reqUserId);
		}
		if(inprogressCount == 0 && cancelledCount >= 0 && processedCount > 0) {
			updateWorkOrderStatus(workOrderId, "processed", reqUserId);
		}
		
	}
}
