/*
 * Serves JSON endpoints for one work feedback record: reading it, building a prefilled default for
 * a new-record form, saving form input, and deleting it. Each action reads parameters from the
 * WebRequest and calls WorkFeedbackService. The default action also uses WorkOrderService,
 * UserService and CustomerService. Each action finishes by rendering a map flagged "success" or
 * "error". handleRequest passes every request to the base controller's executeAction. The four
 * service fields come in through setters and are dereferenced directly by the actions, so they
 * must be set before requests arrive.
 */
package itx.r2b.controller.workfeedback;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.UserPermission;
import itx.erp.base.service.UserService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.r2b.model.WorkFeedback;
import itx.r2b.service.WorkFeedbackService;
import itx.r2b.service.WorkOrderService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.NumberUtil;

public class WorkFeedbackEditController extends BaseController {

    protected WorkFeedbackService workFeedbackService;
    protected WorkOrderService workOrderService;
    protected UserService userService;
    protected CustomerService customerService;

    public WorkFeedbackService getWorkFeedbackService() {
        return workFeedbackService;
    }

    public void setWorkFeedbackService(WorkFeedbackService workFeedbackService) {
        this.workFeedbackService = workFeedbackService;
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

    public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Integer fId = req.getParamInt("workFeedbackId");
        // readFeedback receives both the requested id and the caller's user id. Whatever it
        // returns is rendered under "feedback" with success set to true. A failure here propagates
        // instead of becoming an error response.
        WorkFeedback f = workFeedbackService.readFeedback(fId, req.getUserId());

        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        r.put("feedback", f);
        req.renderJson(r);

    }
    
    /**
     * Nothing is persisted here. The new WorkFeedback gets the caller's default permissions from
     * the work order service, the caller as its user, and the caller's username as a display
     * property.
     */
    public void defaultFeedbackAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException{
        List<UserPermission> ups = workOrderService.defaultPermissions(req.getUserId());
        
        WorkFeedback f = new WorkFeedback();
        
        f.setPermissions(ups);
        f.setUserId(req.getUserId());
        f.getBaseStringMap().setProperty("username", userService.getUsername(req.getUserId()));
                
       
        // selected_cid is optional; getParamInt yields null when it is absent, and then no
        // customer is set. When it is present, it must resolve to a customer, because cust is
        // dereferenced without a check. Both the id and the name are copied onto the record.
        Integer selectedCid = req.getParamInt("selected_cid");
        if(selectedCid != null){
            Customer cust = customerService.readCustomer(selectedCid);
            f.setCustomerId(cust.getCustomerId());
            f.getBaseStringMap().setProperty("customer_name", cust.getCustomerName());
        }
        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        r.put("feedback", f);
        
        req.renderJson(r);
    }
    
    /**
     * Loads the stored record when workFeedbackId is sent and starts a new one otherwise. It then
     * sets each field from the request and saves with the caller's id.
     */
    public void saveAction(WebRequest req) throws SQLException, JTBException, IOException{
        WorkFeedback f = null;
        
        if(req.hasParameter("workFeedbackId"))
            f = workFeedbackService.readFeedback(req.getParamInt("workFeedbackId"), req.getUserId());
        else
            f = new WorkFeedback();
        
        if(f.getWorkFeedbackId() != null)
            f.setUserId(req.getUserId());
        
        f.setStatus(req.getParameter("status"));
        f.setFeedbackType(req.getParameter("feedbackType"));
        f.setDeadline(req.getParamDateTime("deadline"));
        f.setCustomerId(req.getParamInt("customerId"));

        // userId may come as "user-<id>" or as a plain number
        Integer userId = null;
        String userIdText = req.getParameter("userId");
                
        // For "user-42", substring(5) removes the five-character prefix and 42 is parsed. For
        // plain "42", the text goes to tryParseInt unchanged.
        if(userIdText != null && userIdText.startsWith("user-"))
            userId = NumberUtil.tryParseInt(userIdText.substring(5));
        else
            userId = NumberUtil.tryParseInt(userIdText);
        
        f.setUserId(userId);
        
        f.setShortDescription(req.getParameter("shortDescription"));
        f.setLongDescription(req.getParameter("longDescription"));
        
        // Each permission entry's refUserGroupId prefix decides whether its number is a user id or
        // a group id. Entries with no refUserGroupId, or with neither prefix, add nothing.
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
            
            // For "group-7", substring(6) removes the six-character prefix, so the group id is 7;
            // accessMethod is copied from the same entry.
            if(refUserGroupId.startsWith("group-")){
                UserPermission up = new UserPermission();
                up.setAccessMethod(p.getValue("accessMethod"));
                up.setGroupId(NumberUtil.tryParseInt(refUserGroupId.substring(6)));
                perms.add(up);
            }
            
            
        }
        
        // The collected list replaces the record's permissions as a whole, so an empty list leaves
        // the record with none.
        f.setPermissions(perms);
        
        workFeedbackService.save(f, req.getUserId());
        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        // The id is read from the record after save returns and sent back to the client.
        r.put("workFeedbackId",f.getWorkFeedbackId());
        req.renderJson(r);
    }
    
    public void deleteAction(WebRequest req) throws StreamWriteException, DatabindException, IOException{
        Integer id = req.getParamInt("workFeedbackId");
        
        Map<String,Object> r = new HashMap<>();
        
        // Unlike the other actions, this one catches service failures. It prints the stack trace
        // and answers with error=true and the exception message instead of success, so the client
        // still gets a JSON reply.
        try{
            workFeedbackService.deleteFeedback(id, req.getUserId());
            r.put("success", true);
        }catch(Exception ex){
            ex.printStackTrace();
            r.put("error", true);
            r.put("message",ex.getMessage());
        }
        
        req.renderJson(r);
    }
    
}
