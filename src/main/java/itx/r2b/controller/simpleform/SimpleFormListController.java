/*
 * Serves lists of simple forms as JSON through SimpleFormService. indexAction searches with an
 * offset and an optional query q. updateSortAction passes a new order of form ids to the service.
 * listActiveAction returns the active forms with no paging.
 */
package itx.r2b.controller.simpleform;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.r2b.model.SimpleForm;
import itx.r2b.service.SimpleFormService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.JTBException;
import jtbcore.util.NumberUtil;

public class SimpleFormListController extends BaseController {

	protected ErpConfig appConfig;
	
	protected SimpleFormService simpleFormService;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}

	public SimpleFormService getSimpleFormService() {
		return simpleFormService;
	}

	public void setSimpleFormService(SimpleFormService simpleFormService) {
		this.simpleFormService = simpleFormService;
	}

	public void handleRequest(WebRequest webRequest) throws Exception 
	{
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException 
	{
		// Page 0 is used when pageNo is absent; the offset is pageNo times the configured limit,
		// e.g. page 2 with a limit of 25 starts at 50.
		Integer pageNo = req.getParamInt("pageNo", 0);
		
		Map<String,Object> opts = new HashMap<String,Object>();
		opts.put("start", pageNo * appConfig.getLimit());
		// The page size is fixed at 99999 and does not follow the limit used for the offset.
		opts.put("pageSize", 99999);
		opts.put("q", req.getParameter("q"));
		
		QueryResult<SimpleForm> qrs = simpleFormService.searchForms(opts);
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("forms", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);

	}

	public void updateSortAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
	
		// ids comes as a comma-separated list, e.g. "5,3,9" becomes [5, 3, 9], and it is handed to
		// the service in that order.
		List<Integer> ids = NumberUtil.csl2int(req.getParameter("ids"));
		simpleFormService.updateSortForms(ids);
	
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		req.renderJson(result);
		
	}

	public void listActiveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		List<SimpleForm> forms = simpleFormService.readActive();
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		r.put("forms", forms);
		req.renderJson(r);
		
	}


}
