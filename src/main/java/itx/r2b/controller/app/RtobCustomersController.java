/*
 * Serves customer search and single-customer view as JSON, but only to requests carrying a valid
 * "jtbauth" token. checkAuthentication looks the token up through the RtobObjectContainer
 * singleton and attaches the session to the request; with no session it returns false.
 * searchAction passes paging and the query text to CustomerService. viewAction loads one customer
 * and adds, through the injected SqlConnection, how many rows in three rtob tables point at that
 * customer.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.WebSession;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.db.common.SqlConnection;
import jtbcore.exception.JTBException;

public class RtobCustomersController extends RelayBaseController{

	protected SqlConnection connection;
	protected ErpConfig appConfig;
	protected CustomerService customerService;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	public CustomerService getCustomerService() {
		return customerService;
	}
	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	@Override
	public boolean checkAuthentication(WebRequest req) throws Exception {
		String jtbauth = req.getParameter("jtbauth");
		// Uses the container singleton's session service, since no web session service is injected
		// here.
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if(s != null) {
			req.setWebSession(s);
			return true;
		}
		return false;
	}

	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// Here "start" is taken straight from the client as a row offset, defaulting to 0. The
		// feedback and hour controllers instead compute it from a page number. The page size
		// always comes from the base controller's listLimit.
		Integer start = req.getParamInt("start", 0);
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", start);
		opts.put("pageSize", listLimit);
		// The query text is passed as-is and is null when the parameter is absent.
		opts.put("q", req.getParameter("q"));
		QueryResult<Customer> qrs = customerService.searchCustomers(opts);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("customers", qrs.getObjects());
		// The paging values in the reply come from the QueryResult, not from the request.
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// An unknown customerId renders "Customer not found" with error true, and the count
		// queries are skipped.
		Customer c = customerService.readCustomer(req.getParamInt("customerId"));
		Map<String, Object> r = new HashMap<String, Object>();
		if(c == null) {
			r.put("error", true);
			r.put("message", "Customer not found");
		} else {
			r.put("success", true);
			r.put("customer", c);

			// count rtob related
			Integer workOrderCount = connection.queryValue("select count(*) from rtob__work_order where customer_id = ?", 
					Integer.class, new Object[] {c.getCustomerId()});
			Integer workHourCount = connection.queryValue("select count(*) from rtob__work_hour where customer_id = ?", 
					Integer.class, new Object[] {c.getCustomerId()});
			Integer workFeedbackCount = connection.queryValue("select count(*) from rtob__work_feedback where customer_id = ?", 
					Integer.class, new Object[] {c.getCustomerId()});
			// Each count is a separate query on the customer id. A customer with no related rows
			// gets 0, because count(*) always returns one row.
			r.put("workOrderCount", workOrderCount);
			r.put("workHourCount", workHourCount);
			r.put("workFeedbackCount", workFeedbackCount);
		}

		req.renderJson(r);
	}





}
