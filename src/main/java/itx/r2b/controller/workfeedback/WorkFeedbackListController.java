/*
 * Answers list queries for work feedback as paged JSON. indexAction turns request parameters into
 * an options map: paging, customer and user filters, a date range, four status flags, free text
 * and an optional lastEdited value. It passes that map, with the caller's id, to
 * WorkFeedbackService.searchFeedback. It returns the matching records together with the paging
 * figures carried by the result. The page size comes from the injected ErpConfig, which must be
 * set along with the service before requests arrive.
 */
package itx.r2b.controller.workfeedback;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.helper.ErpConfig;
import itx.r2b.model.WorkFeedback;
import itx.r2b.service.WorkFeedbackService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.AuthorizationException;

public class WorkFeedbackListController extends BaseController {

    protected ErpConfig appConfig;
    protected WorkFeedbackService workFeedbackService;

    public ErpConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(ErpConfig appConfig) {
        this.appConfig = appConfig;
    }
    

    public WorkFeedbackService getWorkFeedbackService() {
        return workFeedbackService;
    }

    public void setWorkFeedbackService(WorkFeedbackService workFeedbackService) {
        this.workFeedbackService = workFeedbackService;
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, AuthorizationException {
        
        Map<String,Object> opts = new HashMap<>();
        
        // pageNo takes priority over start when both are sent. With a limit of 20, pageNo=3 gives
        // start 60. If neither is sent, no "start" key is added.
        if(req.hasParameter("pageNo")){
            Integer pageNo = req.getParamInt("pageNo", 0);
            opts.put("start", pageNo * appConfig.getLimit());
        }else if(req.hasParameter("start")){
            opts.put("start", req.getParamInt("start"));
        }
        
        opts.put("pageSize", appConfig.getLimit());
        // cid and uid go through as raw strings, while sd and ed are parsed as dates before being
        // added.
        opts.put("cid",req.getParameter("cid"));
        opts.put("uid",req.getParameter("uid"));
        opts.put("startDate", req.getParamDate("sd"));
        opts.put("endDate", req.getParamDate("ed"));
        // The four fs flags are passed through unparsed, and the service interprets them.
        opts.put("fsOpen",req.getParameter("fsOpen"));
        opts.put("fsInprogress",req.getParameter("fsInprogress"));
        opts.put("fsCancelled",req.getParameter("fsCancelled"));
        opts.put("fsDone",req.getParameter("fsDone"));
        
        opts.put("q",req.getParameter("q"));
        
        // lastEdited is added only when sent, so the service sees a missing key rather than a null
        // entry.
        if(req.hasParameter("lastEdited")){
            opts.put("lastEdited", req.getParamInt("lastEdited"));
        }
        
        QueryResult<WorkFeedback> qrs = workFeedbackService.searchFeedback(opts, req.getUserId());
        
        Map<String,Object> result = new HashMap<>();
        result.put("success", true);
        result.put("feedbacks", qrs.getObjects());
        // start, pageSize and rowCount are echoed from the QueryResult rather than from opts.
        result.put("start", qrs.getStart());
        result.put("pageSize", qrs.getPageSize());
        result.put("rowCount", qrs.getRowCount());
        req.renderJson(result);
    }
    
}
