/*
 * Returns work hour entries for a list view as paged JSON. indexAction collects paging, customer
 * and user filters, a date range, a report status filter, free text and an optional lastEdited
 * value into an options map. It passes that map, with the caller's id, to
 * WorkHourService.searchHours. It answers with the matching entries plus the start, page size and
 * row count taken from the result. ErpConfig supplies the page size and must be set before a
 * request is handled.
 */
package itx.r2b.controller.workhour;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.r2b.model.WorkHour;
import itx.r2b.service.WorkHourService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;

public class WorkHourListController extends BaseController {

    protected ErpConfig appConfig;
    protected WorkHourService workHourService;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }

    public WorkHourService getWorkHourService() {
        return workHourService;
    }

    public void setWorkHourService(WorkHourService workHourService) {
        this.workHourService = workHourService;
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, AuthorizationException {
        
        Map<String,Object> opts = new HashMap<>();
        
        // pageNo takes priority over start when both are sent. With a limit of 25, pageNo=2 gives
        // start 50. With neither, no "start" key is added.
        if(req.hasParameter("pageNo")){
            Integer pageNo = req.getParamInt("pageNo", 0);
            opts.put("start", pageNo * appConfig.getLimit());
        }else if(req.hasParameter("start")){
            opts.put("start", req.getParamInt("start"));
        }
        
        opts.put("pageSize", appConfig.getLimit());
        // cid, uid and rs are passed as raw strings, while sd and ed are parsed as dates.
        opts.put("cid",req.getParameter("cid"));
        opts.put("uid",req.getParameter("uid"));
        opts.put("startDate", req.getParamDate("sd"));
        opts.put("endDate", req.getParamDate("ed"));
        opts.put("rs",req.getParameter("rs"));
        opts.put("q",req.getParameter("q"));
        
        // lastEdited is added only when sent, so the service sees a missing key rather than null.
        if(req.hasParameter("lastEdited")){
            opts.put("lastEdited", req.getParamInt("lastEdited"));
        }
        
        QueryResult<WorkHour> qrs = workHourService.searchHours(opts, req.getUserId());
        
        Map<String,Object> result = new HashMap<>();
        result.put("success", true);
        result.put("workhours", qrs.getObjects());
        // The paging values come back from the QueryResult, not from opts.
        result.put("start", qrs.getStart());
        result.put("pageSize", qrs.getPageSize());
        result.put("rowCount", qrs.getRowCount());
        req.renderJson(result);
    }
    
    
    public void searchAction(WebRequest req){
        
        
    }
}
