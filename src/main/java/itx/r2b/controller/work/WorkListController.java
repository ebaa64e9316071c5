package itx.r2b.controller.work;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.r2b.model.WorkOrder;
import itx.r2b.service.WorkOrderService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;

/**
 * Work order list.
 *
 */
public class WorkListController extends BaseController {
	
	/** Application configuration */
	protected ErpConfig appConfig;
	
	/** DBO service */
	protected WorkOrderService workOrderService;
	
	/**
	 * @return the appConfig
	 */
	public ErpConfig getAppConfig() {
		return appConfig;
	}

	/**
	 * @param appConfig the appConfig to set
	 */
	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	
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


	/* (non-Javadoc)
	 * @see itx.core.web.BaseController#handleRequest(itx.core.web.WebRequest)
	 */
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	
	/**
	 * Returns work order list.
	 * <pre>
	 * Parameters:
	 * 	cid				int			Customer Id
	 *  uid				string		User Id
	 * 	status			string		Order status code
	 *  sd 				date		Start date
	 * 	ed 				date		End date
	 * 	q 				string		Search text
	 * 	lastEdited 		int		    Last edited filter
	 * 	pageNo 			int			Page number
	 * 	start 			int			Page offset
	 * </pre>
	 * @param req Servlet request.
	 * @throws SQLException
	 * @throws StreamWriteException
	 * @throws DatabindException
	 * @throws IOException
	 * @throws AuthorizationException
	 */
	public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, AuthorizationException {
		// use page if set, otherwise use start
		Map<String,Object> opts = new HashMap<String,Object>();
		// pageNo takes precedence over start. With a limit of 25, pageNo 2 gives start 50; a
		// missing or bad pageNo counts as 0.
		if(req.hasParameter("pageNo")) {
			Integer pageNo = req.getParamInt("pageNo", 0);
			opts.put("start", pageNo*appConfig.getLimit());
		}else if(req.hasParameter("start")) {
			// Here start is taken as a raw row offset and is not checked against the page size.
			opts.put("start", req.getParamInt("start"));
		}
		// Page size always comes from configuration; the client cannot change it.
		opts.put("pageSize", appConfig.getLimit());
		// Filters are passed through as raw strings or dates; absent parameters are put in as
		// their null values for the service to ignore.
		opts.put("cid", req.getParameter("cid"));
		opts.put("uid", req.getParameter("uid"));
		opts.put("startDate", req.getParamDate("sd"));
		opts.put("endDate", req.getParamDate("ed"));
		opts.put("status", req.getParameter("status"));
		opts.put("q", req.getParameter("q"));
		// lastEdited is added only when present, so its absence differs from an explicit value.
		if(req.hasParameter("lastEdited"))
			opts.put("lastEdited", req.getParamInt("lastEdited"));
		
		QueryResult<WorkOrder> qrs = workOrderService.searchWork(opts, req.getUserId());
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("workOrders", qrs.getObjects());
		// start and pageSize are echoed from the query result so the client can page on from what
		// was actually used.
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}

}// end of WorkListController
