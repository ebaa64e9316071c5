package itx.r2b.service;

import itx.erp.base.model.Activity;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.base.service.UserPermissionService;
import itx.erp.base.service.UserService;
import itx.erp.customer.service.CustomerService;
import itx.r2b.model.WorkFeedback;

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
import jtbcore.exception.JTBException;
import jtbcore.exception.ObjectNotFoundException;
import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;
import jtbcore.util.StringUtil;

/**
 * Service for handling work feedback info
 */
public class WorkFeedbackService extends ErpServiceBase {
	
	
	/**
	 * Property names passed to Activity logNew, logChange and logDelete, so a feedback activity
	 * records only these fields. A name here that has no matching getter on WorkFeedback does not
	 * log that value.
	 */
	final String[] feedbackLogFields = {"status", "feedbackType", "deadline", "customerName", "shortDescription", "longDescription"};
	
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

	/**
	 * Reads feedback 
	 * @param workFeedbackId id of feedback
	 * @param reqUserId id of user requesting feedback
	 * @return WorkFeedback instance with given id
	 * @throws SQLException
	 * @throws JTBException if access denied 
	 */
	public WorkFeedback readFeedback(Integer workFeedbackId, Integer reqUserId) throws SQLException, JTBException {
		
		// Check rights to access feedback
		User reqUser = userService.readUser(reqUserId);
		
		// Admins skip every access check. Other users are refused on "none", pass on "full", and
		// any other access method falls through to a per-record permission check.
		if(!reqUser.isAdmin()) {
			// Check if user has full access...
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_feedback");
			
			if(accessMethod.equals("none")) {
				throw new AuthorizationException("No access to feedback");
			} else if (accessMethod.equals("full")) {	
				// Full access.. no further checking required
			} else {
				// The permission check takes the requested id, so it runs before the row is
				// loaded. An id that has no row is checked here before the not-found case below is
				// reached.
				userPermissionService.checkAccess(reqUser, "work_feedback", workFeedbackId);
			}
		}
		
		
		// The join to base__user adds no selected column. The username is instead filled in from
		// userService after the row is loaded.
		String sql = "select f.*, c.customer_name from rtob__work_feedback f" +
				" left join customer__customer c on (f.customer_id = c.customer_id)" +				
				" left join base__user u on (u.user_id = f.user_id)" +
				" where f.work_feedback_id = ? ";
		
		WorkFeedback f = queryToObject(WorkFeedback.class, sql, new Object[]{workFeedbackId});
		
		// A missing row throws here, so callers never receive null from this method.
		if (f == null) {
			throw new ObjectNotFoundException("WorkFeedback not found: " + workFeedbackId);
		}
		
		// Add username to map
		if(f.getUserId() != null) {
			f.getBaseStringMap().setProperty("username", userService.getUsername(f.getUserId()));
		}
		

		// Fetch permissions
		List<UserPermission> perms = userPermissionService.readByRef("work_feedback", f.getWorkFeedbackId());
		f.setPermissions(perms);
		
		return f;
		
	}
	
	/**
	 * Saves feedback
	 * 
	 * @param f work feedback object
	 * @param userId Id of performing user
	 * @throws IOException
	 * @throws SQLException
	 * @throws JTBException
	 */
	public void save(WorkFeedback f, Integer userId) throws IOException, SQLException, JTBException {
		// Stays null for a record without an id, and save treats that as a create. An id whose row
		// is missing makes readFeedback throw instead, so it does not fall back to an insert.
		WorkFeedback old = null;

		// Fetch old object if exists
		if (f.getWorkFeedbackId() != null)
			old = readFeedback(f.getWorkFeedbackId(), userId);

		// The id is read again after this call for permissions and the activity, so for a new
		// record connection.save is expected to have set the generated id on f.
		connection.save("rtob__work_feedback", "work_feedback_id", f);
		
		// Save permissions
		userPermissionService.savePermissions("work_feedback", f.getWorkFeedbackId(), f.getPermissions());
		
		// Create activity
		boolean isNew = (old == null);
		Activity a = new Activity();
		a.setUserId(userId);

		// The customer name is concatenated as is, so a missing name appears in the description as
		// the text "null".
		String customerName = customerService.getCustomerName(f.getCustomerId());

		if (isNew) {
			a.setShortDescription("Feedback created, " + customerName + " - " + f.getShortDescription());
			a.setCode("work-feedback-created");
			a.logNew(f, feedbackLogFields);
		} else {
			a.setShortDescription("Feedback changed, " + customerName + " - " + f.getShortDescription());
			a.setCode("work-feedback-updated");
			a.logChange(old, f, feedbackLogFields);
		}
		
		a.setRefObject(WorkFeedback.class.getName());
		a.setRefId(f.getWorkFeedbackId());
		a.setCustomerId(f.getCustomerId());

		this.saveActivity(a);
	}
	
	/**
	 * Deletes feedback with given id
	 * 
	 * @param workFeedbackId
	 *            Id of feedback to delete
	 * @param userId
	 *            Id of user performing deletion
	 * @throws SQLException
	 * @throws JTBException
	 *             if no object is found for given id
	 * @throws IOException
	 */
	public void deleteFeedback(Integer workFeedbackId, Integer userId) throws SQLException, JTBException, IOException {
		
		// Read feedback (this is done so that access rights are properly checked)
		WorkFeedback old = readFeedback(workFeedbackId, userId);
		
		// readFeedback already throws when the row is missing, so this branch only guards against
		// a null return.
		if(old == null) {
			throw new ObjectNotFoundException("Feedback not found, already deleted?");
		}
		
		// The row is deleted before its permissions, and the activity is built from the copy read
		// earlier, since the row is gone by then.
		connection.query("delete from rtob__work_feedback where work_feedback_id = ?", new Object[] { workFeedbackId });

		// Deletes permissions for this object
		userPermissionService.deletePermissions("work_feedback", workFeedbackId);
		
		// Log activity for deleting feedback
		Activity a = new Activity();
		a.setUserId(userId);

		String customerName = customerService.getCustomerName(old.getCustomerId());

		a.setShortDescription("Feedback deleted, " + customerName + " - " + old.getShortDescription());

		a.setCode("work-feedback-deleted");
		a.logDelete(old, feedbackLogFields);

		a.setRefObject(WorkFeedback.class.getName());
		a.setRefId(old.getWorkFeedbackId());
		a.setCustomerId(old.getCustomerId());

		this.saveActivity(a);
		
	}
	
	/**
	 * Searches for feedback records
	 * 
	 * @param opts
	 *            Options. q: free text search startDate: endDate: cid: Customer
	 *            id
	 * @param reqUserId Id of user which is requesting data, if given permissions will
	 * be used for ACL (to load only those entries to which access is allowed)
	 * @return search result
	 * @throws SQLException
	 * @throws AuthorizationException if user has no access to feedback
	 */
	public QueryResult<WorkFeedback> searchFeedback(Map<String, Object> opts, Integer reqUserId)
			throws SQLException, AuthorizationException {
		// A null options map is treated as an empty one, so no filters apply and rows are ordered
		// by created desc.
		if(opts == null) opts = new HashMap<String, Object>();
		
		QueryBuilder qb = new QueryBuilder(connection);
		
		qb.setTable("rtob__work_feedback");
		qb.addSelectField("rtob__work_feedback", "work_feedback_id");
		qb.addSelectField("rtob__work_feedback", "customer_id");
		qb.addSelectField("rtob__work_feedback", "user_id");
		qb.addSelectField("rtob__work_feedback", "deadline");
		qb.addSelectField("rtob__work_feedback", "feedback_type");
		qb.addSelectField("rtob__work_feedback", "short_description");
		qb.addSelectField("rtob__work_feedback", "status");
		qb.addSelectField("rtob__work_feedback", "edited");
		qb.addSelectField("rtob__work_feedback", "created");
		qb.addSelectField("customer__customer", "customer_name");
		qb.addSelectField("base__user", "username");
		qb.addLeftJoin("customer__customer", "customer__customer.customer_id = rtob__work_feedback.customer_id");
		qb.addLeftJoin("base__user", "base__user.user_id = rtob__work_feedback.user_id");
		
		
		if (opts.containsKey("cid")) {
			Integer customerId = NumberUtil.tryParseInt(opts.get("cid"), null);

			if (customerId != null) {
				qb.addWhere("rtob__work_feedback.customer_id = ?", new Object[]{customerId});
			}
		}
		
		// User ID
		if (opts.containsKey("uid")) {
			// "uid" may be a String, either a plain number or "user-7", or an Integer. A string
			// that does not parse adds no filter.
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
					qb.addWhere("rtob__work_feedback.user_id = ?", new Object[]{userId});
				}
			}
			// Directly usable as Integer object
			if (opts.get("uid") instanceof Integer) {
				qb.addWhere("rtob__work_feedback.user_id = ?", new Object[]{opts.get("uid")});
			}
		}
		
		// The dates are widened to whole days. For example, a start and end of the same day match
		// deadlines from 00:00:00 to 23:59:59 on that day.
		if (opts.get("startDate") instanceof Date) {
			qb.addWhere("deadline >= ?", new Object[]{DateUtil.date2string((Date) opts.get("startDate")) + " 00:00:00"});
		}

		if (opts.get("endDate") instanceof Date) {
			qb.addWhere("deadline <= ?", new Object[]{DateUtil.date2string((Date) opts.get("endDate")) + " 23:59:59"});
		}
		
		
		// Status filter
		if(opts.get("status") instanceof String) {
			String status = ((String) opts.get("status")).trim();
			if(status.length() > 0) {
				qb.addWhere("rtob__work_feedback.status = ?", new Object[]{status});
			}
		}
		
		// Each fs* flag counts only when it equals the string "1". The selected statuses are
		// combined into one IN list and added on top of any "status" filter.
		List<String> selectedStatuses = new ArrayList<>();
		
		if("1".equals(opts.get("fsOpen"))) {
			selectedStatuses.add("open");
		}
		if("1".equals(opts.get("fsInprogress"))) {
			selectedStatuses.add("inprogress");
		}		
		if("1".equals(opts.get("fsCancelled"))) {
			selectedStatuses.add("cancelled");
		}
		if("1".equals(opts.get("fsDone"))) {
			selectedStatuses.add("done");
		}	
		
		if(selectedStatuses.size() > 0) {
			// The values come only from the four fixed literals above, which is why they can be
			// written into the SQL without parameters.
			String strIn = "('" + StringUtil.join("', '", selectedStatuses) + "') "; 
			qb.addWhere("rtob__work_feedback.status IN " + strIn, new Object[0]);
		}
		
		
		// Free text search
		if (opts.get("q") instanceof String) {
			String q = ((String) opts.get("q")).trim();

			// If name contains username identifier, filter by user
			if (q.startsWith("user-")) {
				// The prefix "user-" is 5 characters long, so "user-12" filters on user id 12. A
				// prefix query replaces the text search, and an unparseable id adds no filter.
				Integer userId = NumberUtil.tryParseInt(q.substring(5));
				if (userId != null) {
					qb.addWhere("rtob__work_feedback.user_id = ?", new Object[]{userId});
				}
			} else if (q.startsWith("customer-")) {	
				// ...or customer
				Integer customerId = NumberUtil.tryParseInt(q.substring(9));
				if (customerId != null) {
					qb.addWhere("rtob__work_feedback.customer_id = ?", new Object[]{customerId});
				}
			} else if (q.length() > 0) {
				// A numeric query also matches the feedback id exactly. Both alternatives sit in
				// one addWhere string, so how the OR groups with the other conditions depends on
				// whether QueryBuilder wraps each condition.
				if (NumberUtil.isNumeric(q)) {
					qb.addWhere("concat_ws(' ', rtob__work_feedback.short_description, customer__customer.customer_name, base__user.username, "
							+ "base__user.firstname, base__user.lastname, base__user.email) LIKE ? or rtob__work_feedback.work_feedback_id = ?", new Object[]{"%" + q + "%", q});
				} else {
					qb.addWhere("concat_ws(' ', rtob__work_feedback.short_description, customer__customer.customer_name, base__user.username, "
							+ "base__user.firstname, base__user.lastname, base__user.email) LIKE ?", new Object[]{"%" + q + "%"});
				}
			}
		}
		
		// Add ACL filter
		if(reqUserId != null) {
			User reqUser = userService.readUser(reqUserId);
			
			String accessMethod = reqUser.getAccessMethod("up.rtob_work_feedback");
			
			// Mirrors the rules in readFeedback. A user with neither admin rights nor "full"
			// access sees only rows named in base__user_permission for that user or for one of
			// their groups.
			if(!reqUser.isAdmin() && "none".equals(accessMethod)) {
				throw new AuthorizationException("No access to work feedback");
			} else if(!reqUser.isAdmin() && !"full".equals(accessMethod)) {
				// Check and collect groups
				
				String groupFilter = "";
				
				if(reqUser.getGroup().size() > 0) {				
					for(UserGroup ug : reqUser.getGroup()) {
						if(groupFilter.length() != 0) groupFilter += ", ";
						groupFilter += String.valueOf(ug.getUserGroupId());
					}
				}
								
				// Group ids are integers joined with ", ", for example "3, 8". With no groups,
				// only the user_id condition remains.
				String sqlPermissionFilter = "select ref_id from base__user_permission where "
						+ "(user_id = " + reqUserId + " "
						+ (groupFilter.length() > 0 ? "or group_id in (" + groupFilter + ")" : "")
						+ ") "
						+ " and ref_object='work_feedback'";
				
				qb.addWhere("rtob__work_feedback.work_feedback_id IN (" + sqlPermissionFilter + ") ", new Object[0]);
		
			}			
		}
		
		// "Last edited" filter
		if (opts.containsKey("lastEdited")) {
			// The value of "lastEdited" must be an Integer, since any other type fails the cast.
			// It switches the order to most recently edited and limits the result count.
			Integer lastEdited = (Integer)opts.get("lastEdited");
			qb.setRawOrderBy("rtob__work_feedback.edited desc");
			qb.setLimit(lastEdited);
		} else {		
			qb.setRawOrderBy("rtob__work_feedback.created desc");
		}
		
		// Numeric query: list the entry with matching id first
		Integer int_q = opts.get("q") != null ? NumberUtil.tryParseInt(opts.get("q").toString()) : null;
		if (int_q != null) {
			String orderBy = "rtob__work_feedback.work_feedback_id = " + int_q + " desc, " + qb.getRawOrderBy();
			qb.setRawOrderBy(orderBy);
		}

		
		// Query results
		ResultSet rs = qb.queryResultSet();
		QueryResult<WorkFeedback> qr = new QueryResult<WorkFeedback>();
		// qr.fill receives opts as well, so paging options in opts reach the result.
		qr.fill(opts, WorkFeedback.class, rs);

		// The result set is closed only on the success path, so an exception thrown from fill
		// leaves it open.
		rs.close();

		return qr;
	}

}
