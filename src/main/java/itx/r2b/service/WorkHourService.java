package itx.r2b.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.UserService;
import itx.erp.customer.service.CustomerService;
import itx.r2b.model.WorkHour;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.QueryBuilder;
import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;
import jtbcore.exception.JTBException;
import jtbcore.exception.ObjectNotFoundException;
import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;

/**
 * Service class for handling working hour records
 */
public class WorkHourService extends ErpServiceBase {
	
	/**
	 * Property names that Activity logs for work hours. Only these are compared in logChange.
	 */
	final String[] hourLogFields = {"reportStatus", "customerName", "shortDescription", "timingType", "startTime", "endTime", "duration", "longDescription"};
	
	/**
	 * Customer service
	 */
	protected CustomerService customerService;
	
	/**
	 * User permission service
	 */
	protected UserPermissionService userPermissionService;
	
	/**
	 * User service
	 */
	protected UserService userService;
	
	/**
	 * Report status service
	 */
	protected ReportStatusService reportStatusService;
	
	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	public UserPermissionService getUserPermissionService() {
		return userPermissionService;
	}

	public void setUserPermissionService(UserPermissionService userPermissionService) {
		this.userPermissionService = userPermissionService;
	}

	public UserService getUserService() {
		return userService;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}
	
	public ReportStatusService getReportStatusService() {
		return reportStatusService;
	}

	public void setReportStatusService(ReportStatusService reportStatusService) {
		this.reportStatusService = reportStatusService;
	}

	/**
	 * Reads work hour with given id
	 * 
	 * @param workHourId id of object to read
	 * @param loggedIn_userId id of user requesting data
	 * @return work hour object
	 * @throws SQLException
	 * @throws JTBException 
	 */
	public WorkHour readHour(Integer workHourId, Integer loggedIn_userId) throws SQLException, JTBException {
		
		// Check rights to access hours
		User reqUser = userService.readUser(loggedIn_userId);
		
		// Same access rules as for feedback, but under the access key "up.rtob_work_hours" and the
		// permission object "work_hour".
		if(!reqUser.isAdmin()) {
			// Check if user has full access...
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_hours");
			
			if(accessMethod.equals("none")) {
				throw new AuthorizationException("No access to work hours");
			} else if (accessMethod.equals("full")) {	
				// Full access.. no further checking required
			} else {
				userPermissionService.checkAccess(reqUser, "work_hour", workHourId);
			}
		}		
		
		String sql = "select w.*, "
				+ "u.username, c.customer_name from rtob__work_hour w"
				+ " left join base__user u on (u.user_id = w.user_id)"
				+ " left join customer__customer c on (c.customer_id = w.customer_id)"
				+ " where w.work_hour_id = ?";
		
		WorkHour h = queryToObject(WorkHour.class, sql, new Object[]{workHourId});
		
		if (h == null) {
			throw new ObjectNotFoundException("WorkHour: Object not found: " + workHourId);
		}
		
		// Load information about report statuses
		String reportStatus = reportStatusService.getRefStatus("work_hour", h.getWorkHourId());
		h.getBaseStringMap().setProperty("report_status", reportStatus);

		// Fetch permissions
		List<UserPermission> perms = userPermissionService.readByRef("work_hour", h.getWorkHourId());
		h.setPermissions(perms);		
		
		return h;
	}
	
	/**
	 * Saves work hour record
	 * 
	 * @param h
	 *            work hour record to save
	 * @param userId
	 *            Id of user which is performing the save operation
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException 
	 */
	public void save(WorkHour h, Integer userId) throws IOException, SQLException, JTBException {
		// A null value means create, and it changes only when the hour already has an id. readHour
		// throws for unknown ids and for ids the user may not access.
		WorkHour old = null;

		// Fetch old object if exists
		if (h.getWorkHourId() != null)
			old = readHour(h.getWorkHourId(), userId);

		// Save object
		connection.save("rtob__work_hour", "work_hour_id", h);
		
		// Save permissions
		userPermissionService.savePermissions("work_hour", h.getWorkHourId(), h.getPermissions());
		
		boolean isNew = (old == null);
		
		// Save information about report status(es)
		reportStatusService.setRefStatus("work_hour", h.getWorkHourId(), h.getReportStatus());

		// Create activity
		Activity a = new Activity();
		a.setUserId(userId);

		String customerName = customerService.getCustomerName(h.getCustomerId());
		// Unlike the delete path, a missing customer name is left out of the description, so it
		// never shows "null".
		String strShortDescCustomer = customerName != null ? customerName + " - " : "";
		if (isNew) {
			a.setShortDescription("Hour created, " + strShortDescCustomer + h.getShortDescription());
			a.setCode("work-hour-created");
			a.logNew(h, hourLogFields);
		} else {
			a.setShortDescription("Hour changed, " + strShortDescCustomer + h.getShortDescription());
			a.setCode("work-hour-updated");
			a.logChange(old, h, hourLogFields);
		}

		a.setRefObject(WorkHour.class.getName());
		a.setRefId(h.getWorkHourId());
		a.setCustomerId(h.getCustomerId());

		this.saveActivity(a);
	}
	
	/**
	 * Deletes hour record with given id
	 * 
	 * @param workHourId
	 *            Id of hour record to delete
	 * @param userId
	 *            Id of user performing deletion
	 * @throws SQLException
	 * @throws JTBException
	 *             if no object is found for given id
	 * @throws IOException
	 */
	public void deleteHour(Integer workHourId, Integer userId) throws SQLException, JTBException, IOException {
		
		// Read hour record (this is done so that access rights are properly checked)
		WorkHour old = readHour(workHourId, userId);
		
		// This branch is only defensive, because readHour throws rather than returning null.
		if(old == null) {
			throw new ObjectNotFoundException("Hour not found, already deleted?");
		}
		
		// The row is deleted before its permissions. The activity is built from the copy taken
		// before deletion.
		connection.query("delete from rtob__work_hour where work_hour_id = ?", new Object[] { workHourId });

		// Deletes permissions for this object
		userPermissionService.deletePermissions("work_hour", workHourId);
		
		// Log activity for deleting hour record
		Activity a = new Activity();
		a.setUserId(userId);

		String customerName = customerService.getCustomerName(old.getCustomerId());

		// Here a null customer name is not filtered out and shows up as "null".
		a.setShortDescription("Hour deleted, " + customerName + " - " + old.getShortDescription());

		a.setCode("work-hour-deleted");
		a.logDelete(old, hourLogFields);

		a.setRefObject(WorkHour.class.getName());
		a.setRefId(old.getWorkHourId());
		a.setCustomerId(old.getCustomerId());

		this.saveActivity(a);

	}
	
	/**
	 * Searches for hour records
	 * 
	 * Valid searching options:
	 * <ul>
	 * <li>q - free text search</li>
	 * <li>cid - Customer id</li>
	 * <li>startDate - Date instance with start date</li>
	 * <li>endDate - Date instance with end date</li>
	 * <li>uid - User id</li>
	 * <li>reportStatus (or rs) - status of reporting processing</li>
	 * <ul>
	 * <li> Status=open - includes all rows that have status "open" or are null (= not processed for reporting)</li>
	 * </ul>
	 * </ul>
	 * 
	 * @param opts search options
	 * @param reqUserId If given, only objects which are allowed for that user will be included in results
	 * @return search result
	 * @throws SQLException
	 * @throws AuthorizationException If user has no access to work hours
	 */
	public QueryResult<WorkHour> searchHours(Map<String, Object> opts, Integer reqUserId)
			throws SQLException, AuthorizationException {
		if(opts == null) opts = new HashMap<String, Object>();
		
		QueryBuilder qb = new QueryBuilder(connection);

		qb.setTable("rtob__work_hour");
		qb.addSelectField("rtob__work_hour", "work_hour_id");
		qb.addSelectField("rtob__work_hour", "customer_id");
		qb.addSelectField("rtob__work_hour", "user_id");
		qb.addSelectField("rtob__work_hour", "short_description");
		qb.addSelectField("rtob__work_hour", "start_time");
		qb.addSelectField("rtob__work_hour", "end_time");
		qb.addSelectField("rtob__work_hour", "duration");
		qb.addSelectField("rtob__work_hour", "timing_type");
		qb.addSelectField("rtob__work_hour", "status");
		qb.addSelectField("rtob__work_hour", "edited");
		qb.addSelectField("rtob__work_hour", "created");
		qb.addSelectField("customer__customer", "customer_name");
		qb.addSelectField("base__user", "username");
		qb.addLeftJoin("customer__customer", "customer__customer.customer_id = rtob__work_hour.customer_id");
		qb.addLeftJoin("base__user", "base__user.user_id = rtob__work_hour.user_id");
		
		// Join work report status
		qb.addSelectField("rtob__report_record_status", "status", "report_status");
		// The join is limited to ref_table 'work_hour', so other tables' status rows cannot match.
		// An hour without a status row gets a null report_status.
		qb.addLeftJoin("rtob__report_record_status",  "rtob__report_record_status.ref_table='work_hour'"
				+ " and rtob__report_record_status.ref_id = rtob__work_hour.work_hour_id");
		
		if (opts.containsKey("cid")) {
			Integer customerId = NumberUtil.tryParseInt(opts.get("cid"), null);

			if (customerId != null) {
				qb.addWhere("rtob__work_hour.customer_id = ?", new Object[]{customerId});
			}
		}
		
		// User ID
		if (opts.containsKey("uid")) {
			if (opts.get("uid") instanceof String) {
				String uid = (String) opts.get("uid");

				Integer userId = null;

				// Parse user id
				if (uid.startsWith("user-")) {
					userId = NumberUtil.tryParseInt(uid.substring(5));
				} else {
					userId = NumberUtil.tryParseInt(uid);
				}

				if (userId != null) {
					qb.addWhere("rtob__work_hour.user_id = ?", new Object[]{userId});
				}
			}
			// Directly usable as Integer object
			if (opts.get("uid") instanceof Integer) {
				qb.addWhere("rtob__work_hour.user_id = ?", new Object[]{opts.get("uid")});
			}
		}
		
		// The start date limits start_time and the end date limits end_time. An hour only partly
		// inside the range is therefore excluded.
		if (opts.get("startDate") instanceof Date) {
			qb.addWhere("rtob__work_hour.start_time >= ?", new Object[]{DateUtil.date2string((Date) opts.get("startDate")) + " 00:00:00"});
		}

		if (opts.get("endDate") instanceof Date) {
			qb.addWhere("rtob__work_hour.end_time <= ?", new Object[]{DateUtil.date2string((Date) opts.get("endDate")) + " 23:59:59"});
		}
		
		
		
		// Report status filter
		String reportStatus = null;
		
		// "rs" takes precedence over "reportStatus" when both are Strings. A blank value disables
		// the filter.
		if(opts.get("rs")  instanceof String) {
			reportStatus = ((String) opts.get("rs")).trim();
		} else if (opts.get("reportStatus")  instanceof String) {
			reportStatus = ((String) opts.get("reportStatus")).trim();
		}
		
		if(reportStatus != null && reportStatus.length() > 0) {
			
			if("open".equals(reportStatus)) {
				// Open entries also include those without a report status record
				qb.addWhere("rtob__report_record_status.status is null OR rtob__report_record_status.status = ?", new Object[]{reportStatus});
			} else {
				qb.addWhere("rtob__report_record_status.status = ?", new Object[]{reportStatus});
			}
			
		}
		
		
		// Free text search
		if (opts.get("q") instanceof String) {
			String q = ((String) opts.get("q")).trim();

			// If name contains username identifier, track hours by user
			if (q.startsWith("user-")) {
				Integer userId = NumberUtil.tryParseInt(q.substring(5));
				if (userId != null) {
					qb.addWhere("rtob__work_hour.user_id = ?", new Object[]{userId});
				}
			} else if (q.startsWith("customer-")) {	
				// ...or customer
				Integer customerId = NumberUtil.tryParseInt(q.substring(9));
				if (customerId != null) {
					qb.addWhere("rtob__work_hour.customer_id = ?", new Object[]{customerId});
				}
			} else if (q.length() > 0) {
				// A numeric q matches the hour id exactly as well as the concatenated text.
				if (NumberUtil.isNumeric(q)) {
					qb.addWhere("concat_ws(' ', rtob__work_hour.short_description, customer__customer.customer_name, base__user.username, "
							+ "base__user.firstname, base__user.lastname, base__user.email) LIKE ? OR rtob__work_hour.work_hour_id = ?", new Object[]{"%" + q + "%", q});
				} else {
					qb.addWhere("concat_ws(' ', rtob__work_hour.short_description, customer__customer.customer_name, base__user.username, "
							+ "base__user.firstname, base__user.lastname, base__user.email) LIKE ?", new Object[]{"%" + q + "%"});
				}
			}
		}
		
		// Add ACL filter
		if(reqUserId != null) {
			User reqUser = userService.readUser(reqUserId);
			
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_hours");
			
			// A user with neither admin rights nor "full" access is limited to hour ids granted to
			// the user or to any of their groups.
			if(!reqUser.isAdmin() && "none".equals(accessMethod)) {
				throw new AuthorizationException("No access to work hours");
			} else if(!reqUser.isAdmin() && !"full".equals(accessMethod)) {
				// Check and collect groups
				
				String groupFilter = "";
				
				if(reqUser.getGroup().size() > 0) {				
					for(UserGroup ug : reqUser.getGroup()) {
						if(groupFilter.length() != 0) groupFilter += ", ";
						groupFilter += String.valueOf(ug.getUserGroupId());
					}
				}
								
				String sqlPermissionFilter = "select ref_id from base__user_permission where "
						+ "(user_id = " + reqUserId + " "
						+ (groupFilter.length() > 0 ? "or group_id in (" + groupFilter + ")" : "")
						+ ") "
						+ " and ref_object='work_hour'";
				
				qb.addWhere("rtob__work_hour.work_hour_id IN (" + sqlPermissionFilter + ") ", new Object[0]);
		
			}			
		}
		
		// "Last edited" filter
		if (opts.containsKey("lastEdited")) {
			// The value must be an Integer or the cast throws. It orders by edited desc and caps
			// the row count.
			Integer lastEdited = (Integer)opts.get("lastEdited");
			qb.setRawOrderBy("rtob__work_hour.edited desc");
			qb.setLimit(lastEdited);
		} else {		
			qb.setRawOrderBy("rtob__work_hour.created desc");
		}
		
		// Numeric query: list the entry with matching id first
		Integer int_q = opts.get("q") != null ? NumberUtil.tryParseInt(opts.get("q").toString()) : null;
		if (int_q != null) {
			String orderBy = "rtob__work_hour.work_hour_id = " + int_q + " desc, " + qb.getRawOrderBy();
			qb.setRawOrderBy(orderBy);
		}		
		
		// Query results
		ResultSet rs = qb.queryResultSet();
		QueryResult<WorkHour> qr = new QueryResult<WorkHour>();
		qr.fill(opts, WorkHour.class, rs);

		// Closed only when fill succeeds.
		rs.close();

		return qr;
	}
	
}
