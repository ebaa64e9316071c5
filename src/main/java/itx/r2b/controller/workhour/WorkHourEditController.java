/*
 * Serves JSON endpoints for one work hour entry: reading it, building a prefilled default for a
 * new entry, saving form input after validation, and deleting it. Each action reads its parameters
 * from the WebRequest and works through WorkHourService. The default action also uses
 * WorkOrderService, UserService and CustomerService. Responses are rendered as maps flagged
 * success or error. saveAction runs WorkHourValidator first and calls the service only when
 * validation passes. The default timing type comes from the RtobConf singleton, which is fetched
 * once per controller instance rather than injected like the services.
 */
package itx.r2b.controller.workhour;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.UserService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.r2b.conf.RtobConf;
import itx.r2b.model.WorkHour;
import itx.r2b.model.validator.WorkHourValidator;
import itx.r2b.service.WorkHourService;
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
import jtbcore.util.NumberUtil;

public class WorkHourEditController extends BaseController {

    protected WorkHourService workHourService;
    protected WorkOrderService workOrderService;
    protected UserService userService;
    protected CustomerService customerService;
    protected RtobConf rtobConf = RtobConf.getInstance();

    public WorkHourService getWorkHourService() {
        return workHourService;
    }

    public void setWorkHourService(WorkHourService workHourService) {
        this.workHourService = workHourService;
    }

    public WorkOrderService getWorkOrderService() {
        return workOrderService;
    }

    public void setWorkOrderService(WorkOrderService workOrderService) {
        this.workOrderService = workOrderService;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public CustomerService getCustomerService() {
        return customerService;
    }

    public void setCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }

    public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException{
        Integer whId = req.getParamInt("workHourId");
        // The caller's user id goes to readHour with the requested id. Any exception propagates
        // instead of being turned into an error response.
        WorkHour wh = workHourService.readHour(whId, req.getUserId());
        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        r.put("hour", wh);
        req.renderJson(r);
    }
    
    /**
     * Builds an unsaved WorkHour for a new-entry form, and nothing is stored. It carries the
     * caller's default permissions and username, an optional preselected customer, the configured
     * timing type, and a start time.
     */
    public void defaultHourAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException{
        List<UserPermission> ups = workOrderService.defaultPermissions(req.getUserId());
        
        WorkHour wh = new WorkHour();
        
        wh.setPermissions(ups);
        wh.setUserId(req.getUserId());
        wh.getBaseStringMap().setProperty("username", userService.getUsername(req.getUserId()));
                
       
        // When selected_cid is sent, it must resolve to a customer, because cust is dereferenced
        // without a null check.
        Integer selectedCid = req.getParamInt("selected_cid");
        if(selectedCid != null){
            Customer cust = customerService.readCustomer(selectedCid);
            wh.setCustomerId(cust.getCustomerId());
            wh.getBaseStringMap().setProperty("customer_name", cust.getCustomerName());
        }
        
        wh.setTimingType(rtobConf.getHoursDefaultTimingType());
        
        // default start time is today at midnight
        Date startTime = new Date();
        // Date.setHours and the related setters work in the JVM's default time zone. Milliseconds
        // from new Date() are not cleared.
        startTime.setHours(0);
        startTime.setMinutes(0);
        startTime.setSeconds(0);
        wh.setStartTime(startTime);
        
        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        r.put("hour", wh);
        
        req.renderJson(r);
    }
    
    /**
     * Loads the entry when workHourId is sent and starts a new one otherwise. It fills the fields
     * from the request, then validates, and saves only a valid entry.
     */
    public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
               
        WorkHour h = null;
        if(req.hasParameter("workHourId"))
            h = workHourService.readHour(req.getParamInt("workHourId"), req.getUserId());
        else
            h  = new WorkHour();
        
        if(h.getWorkHourId() != null)
            h.setUserId(req.getUserId());
        
        
        h.setReportStatus(req.getParameter("reportStatus"));
        h.setCustomerId(req.getParamInt("customerId"));
        // "user-42" has its five-character prefix stripped and 42 parsed. Any other value, such as
        // "42", is read with getParamInt.
        if(req.hasParameter("userId") && req.getParameter("userId").startsWith("user-")){
            String userIdText = req.getParameter("userId").substring(5);
            h.setUserId(NumberUtil.tryParseInt(userIdText));
        }else{
            h.setUserId(req.getParamInt("userId"));
        }
        
        h.setShortDescription(req.getParameter("shortDescription"));
        h.setTimingType(req.getParameter("timingType"));
        // startTime is tried as a date-time first. If that yields null, it is retried as a plain
        // date, and the hour is set to 0 in local time.
        h.setStartTime(req.getParamDateTime("startTime"));
        if(h.getStartTime() == null){
            Date st = req.getParamDate("startTime");
            if(st != null){
                st.setHours(0);
                h.setStartTime(st);
            }
        }
        // endTime gets the same two-step parse, falling back to a plain date at hour 0.
        h.setEndTime(req.getParamDateTime("endTime"));
        
        if(h.getEndTime() == null){
            Date et = req.getParamDate("endTime");
            if(et != null){
                et.setHours(0);
                h.setEndTime(et);
            }
        }
        
        h.setDuration(req.getParamDouble("duration"));
        
        
        h.setLongDescription(req.getParameter("longDescription"));
        
        // Only a new entry with no user from the request falls back to the caller. An existing
        // entry keeps whatever userId the request set.
        if(h.getWorkHourId() == null && h.getUserId() == null)
            h.setUserId(req.getUserId());
        
        // Permission entries are split by prefix, as in the feedback controller. "user-5" becomes
        // user id 5 and "group-7" becomes group id 7. Entries without refUserGroupId, or with
        // another prefix, are skipped.
        List<KeyValueList> kvlPermissions = req.getKvl().getList("permissions");
        List<UserPermission> perms = new ArrayList<>();
        for(KeyValueList p: kvlPermissions){
            String refUserGroupId = p.getValue("refUserGroupId");
            if(refUserGroupId == null)
                continue;
            
            if(refUserGroupId.startsWith("user-")){
                UserPermission up = new UserPermission();
                up.setAccessMethod(p.getValue("accessMethod"));
                up.setUserId(NumberUtil.tryParseInt(refUserGroupId.substring(5)));
                perms.add(up);
            }
            
            if(refUserGroupId.startsWith("group-")){
                UserPermission up = new UserPermission();
                up.setAccessMethod(p.getValue("accessMethod"));
                up.setGroupId(NumberUtil.tryParseInt(refUserGroupId.substring(6)));
                perms.add(up);
            }
            
            
        }
        
        // The list replaces any permissions the loaded entry had.
        h.setPermissions(perms);
        
        // Validator
        WorkHourValidator v = new WorkHourValidator();
        Map<String,Object> r = new HashMap<>();
        
        // When validation fails, nothing is saved. The response carries error=true and the
        // validator's errors, with no success key and no id.
        if(v.validate(h)){
            
            // save 
            workHourService.save(h, req.getUserId());
            r.put("success", true);
            r.put("workHourId", h.getWorkHourId());
        }else{
            // send error information
            r.put("error", true);
            r.put("errors", v.getErrors());
        }
        
        req.renderJson(r);
        
    }
    
    
    public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException{
        Integer id = req.getParamInt("workHourId");
        
        Map<String,Object> r = new HashMap<>();
        // Service failures are caught so the client always gets JSON. The response has error=true
        // and the exception message, and the stack trace is printed.
        try{
            workHourService.deleteHour(id, req.getUserId());
            r.put("success", true);
        }catch(Exception ex){
            ex.printStackTrace();
            r.put("error", true);
            r.put("message",ex.getMessage());
        }
        
        req.renderJson(r);
    }

   
}
