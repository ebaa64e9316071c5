package itx.r2b.controller.work;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.UserService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.r2b.model.SimpleForm;
import itx.r2b.model.WorkOrder;
import itx.r2b.model.WorkOrderFile;
import itx.r2b.model.WorkWidget;
import itx.r2b.service.SimpleFormService;
import itx.r2b.service.WorkOrderService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;

/**
 * Work order editing.
 *
 */
public class WorkEditController extends BaseController {
	
	/** Work order DBO service */
	protected WorkOrderService workOrderService;
	/** Simple forms service */
	protected SimpleFormService simpleFormService;
	
	protected UserService userService;
	
	protected CustomerService customerService;

	/**
	 * @return the workOrderService
	 */
	public WorkOrderService getWorkOrderService() {
		return workOrderService;
	}

	/**
	 * @param workOrderService the workOrderService to set
	 */
	public void setWorkOrderService(WorkOrderService workOrderService) {
		this.workOrderService = workOrderService;
	}

	/**
	 * @return the simpleFormService
	 */
	public SimpleFormService getSimpleFormService() {
		return simpleFormService;
	}

	/**
	 * @param simpleFormService the simpleFormService to set
	 */
	public void setSimpleFormService(SimpleFormService simpleFormService) {
		this.simpleFormService = simpleFormService;
	}

	/**
	 * @return the userService
	 */
	public UserService getUserService() {
		return userService;
	}

	/**
	 * @param userService the userService to set
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * @return the customerService
	 */
	public CustomerService getCustomerService() {
		return customerService;
	}

	/**
	 * @param customerService the customerService to set
	 */
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}


	/* (non-Javadoc)
	 * @see itx.core.web.BaseController#handleRequest(itx.core.web.WebRequest)
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	
	/**
	 * Shows only one work order.
	 * @param req Servlet requests.
	 * @throws SQLException
	 * @throws JTBException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 */
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		Integer woId = req.getParamInt("workOrderId");
		// The current user id is passed so the service can apply that user's access rules to the
		// read.
		WorkOrder wo = workOrderService.readWork(woId, req.getUserId());
		
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		r.put("work", wo);
		req.renderJson(r);
	}//end of viewAction()
	
	/**
	 * Creates default work order DBO and returns.<br>
	 * <pre>
	 * Parameters:
	 * 	selected_cid	int		Customer Id
	 * </pre>
	 * @param req Servlet request.
	 * @throws SQLException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws JTBException
	 */
	public void defaultWorkOrderAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException {
		// default permissions
		List<UserPermission> ups = workOrderService.defaultPermissions(req.getUserId());
		// The new order is never saved here; it only gives the client a prefilled template with
		// default permissions, the current user and the order time from DateUtil.oclock().
		WorkOrder wo = new WorkOrder();
		wo.setPermissions(ups);
		wo.setUserId(req.getUserId());
		wo.setOrderDate(DateUtil.oclock());
		wo.getBaseStringMap().setProperty("username", userService.getUsername(req.getUserId()));
		
		Integer selectedCid = req.getParamInt("selected_cid");
		// Without selected_cid the template has no customer; with it, the customer is read to fill
		// in both its id and display name.
		if(selectedCid!=null) {
			Customer cust = customerService.readCustomer(selectedCid);
			wo.setCustomerId(cust.getCustomerId());
			wo.getBaseStringMap().setProperty("customer_name", cust.getCustomerName());
		}
		
		// The default form is returned alongside the template so the client can build its widget
		// layout.
		SimpleForm form = simpleFormService.readDefaultSelected();

		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		r.put("work", wo);
		r.put("defaultForm", form);
		req.renderJson(r);
	}//end of defaultWorkOrderAction()
	
	
	/**
	 * Saves or creates a new work order.<br>
	 * <pre>
	 * Parameters:
	 * 	workOrderId		int			ID of work order. Set to null if new.
	 *  customerId		int			Customer ID
	 *  description		string		work order description
	 *  locationText	string		Free work order location
	 *  orderDate		string|date	datetime or date
	 *  status			string		Status code
	 *  userId			int|string	ID of user
	 *  widgets			list-list	List of widgets
	 *  files			list-list	List of file
	 *  permissions		list-list	List of user permissions
	 * </pre>
	 * @param req Servlet request.
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer woId = req.getParamInt("workOrderId");
		Integer customerId = req.getParamInt("customerId");
		String description = req.getParameter("description");
		String locationText = req.getParameter("locationText");
		Date orderDate = null;		
		// orderDate
		String orderDateText = req.getParameter("orderDate");
		// The full date-time form is tried first; a plain date falls back to midnight. If neither
		// parses, orderDate stays null and is saved as null.
		if(DateUtil.validDateTime(orderDateText))
			orderDate = req.getParamDateTime("orderDate");
		else if(DateUtil.validDate(orderDateText)) {
			orderDate = req.getParamDate("orderDate");
			orderDate.setHours(0);
		}
		String status = req.getParameter("status");
		Integer userId = null;
		String userIdText = req.getParameter("userId");
		// The user id arrives either as "user-42" from a picker or as "42"; both give 42. An
		// unparsable value gives whatever tryParseInt returns for bad input.
		if(userIdText!=null && userIdText.startsWith("user-"))
			userId = NumberUtil.tryParseInt(userIdText.substring(5));
		else
			userId = NumberUtil.tryParseInt(userIdText);
		
		List<KeyValueList> kvlWidgets = req.getKvl().getList("widgets");
		List<KeyValueList> kvlFiles = req.getKvl().getList("files");
		List<KeyValueList> kvlPermissions = req.getKvl().getList("permissions");
		
		WorkOrder wo = null;
		// Zero or negative ids are treated like a missing id, so the request creates a new order.
		if(woId!=null && woId.intValue()>0)
			wo = workOrderService.readWork(woId, req.getUserId());
		else
			wo = new WorkOrder();
		
		wo.setCustomerId(customerId);
		wo.setUserId(userId);
		wo.setDescription(description);
		wo.setLocationText(locationText);
		wo.setOrderDate(orderDate);
		wo.setStatus(status);
		// Widgets, files and permissions are fully replaced by the posted lists rather than
		// merged, so a client must always send the complete set.
		wo.clearWidgets();
		
		// widgets
		for(KeyValueList lw:kvlWidgets) {
			WorkWidget w = new WorkWidget();
			w.setWidgetType(lw.getValue("type"));
			w.setWidgetLabel(lw.getValue("label"));
			w.setWidgetValue1(lw.getValue("value1"));
			String rs = lw.getValue("reportStatus");
			// An empty reportStatus is ignored so the widget keeps its own default value.
			if(rs!=null && rs.length()>0)
				w.setReportStatus(rs);
			ObjectMapper om = new ObjectMapper();
			// All posted key/value pairs of the widget, including type and label, are also stored
			// as JSON in its properties.
			String props = om.writeValueAsString(lw.flatList());
			w.setProperties(props);
			wo.addWidget(w);
		}
		wo.clearFiles();
		// work order files
		for(KeyValueList lf:kvlFiles) {
			WorkOrderFile f = new WorkOrderFile();
			f.setDbFileId(lf.getValueInt("dbFileId"));
			wo.addFile(f);
		}
		// permissions
		List<UserPermission> perms = new ArrayList<UserPermission>();
		for(KeyValueList p:kvlPermissions) {
			String refUserGroupId = p.getValue("refUserGroupId");
			// Entries without a reference are skipped; a reference matching neither prefix is also
			// dropped.
			if(refUserGroupId==null)
				continue;
			// "user-7" gives a user permission with id 7; "group-3" gives a group permission with
			// id 3 (prefix lengths 5 and 6).
			if(refUserGroupId.startsWith("user-")) {
				UserPermission up = new UserPermission();
				up.setAccessMethod(p.getValue("accessMethod"));
				up.setUserId(NumberUtil.tryParseInt(refUserGroupId.substring(5)));
				perms.add(up);
			}
			if(refUserGroupId.startsWith("group-")) {
				UserPermission up = new UserPermission();
				up.setAccessMethod(p.getValue("accessMethod"));
				up.setGroupId(NumberUtil.tryParseInt(refUserGroupId.substring(6)));
				perms.add(up);
			}
		}
		wo.setPermissions(perms);
		workOrderService.save(wo, req.getUserId());
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		// The id is read after save so a newly created order reports the id it was given.
		r.put("workOrderId", wo.getWorkOrderId());
		req.renderJson(r);
	}//end of saveAction()

	
	/**
	 * Delete work order and returns success.
	 * @param req Servlet request.
	 * @throws SQLException
	 * @throws JTBException
	 * @throws IOException
	 */
	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		Integer wo_id = req.getParamInt("workOrderId");
		
		// The current user is passed so the service can check the right to delete.
		workOrderService.deleteWork(wo_id, req.getUserId());
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		req.renderJson(r);
	}//end of deleteAction()
}// END OF WorkEditController
