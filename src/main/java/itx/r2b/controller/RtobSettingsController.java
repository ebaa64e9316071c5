/*
 * Lets admins read and change the default hours timing type kept in the shared RtobConf singleton,
 * answering each action with a JSON map that has success set to true.
 */
package itx.r2b.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.r2b.conf.RtobConf;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.ContainerException;
import jtbcore.exception.InvalidArgument;

public class RtobSettingsController extends BaseController {    
    
    protected RtobConf rtobConf;
    
    public RtobSettingsController() {
        rtobConf = RtobConf.getInstance();
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        // checkAdmin runs before dispatch, so both actions below are guarded by it.
        checkAdmin(webRequest);
        super.executeAction(webRequest);
    }

    public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {

        Map<String,Object> r = new HashMap<>();
        r.put("hoursDefaultTimingType", rtobConf.getHoursDefaultTimingType());
        r.put("success", true);
        req.renderJson(r);

    }

    public void saveAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, InvalidArgument, ContainerException {

        String t = req.getParameter("hoursDefaultTimingType");
        
        // The raw parameter value is passed on together with the acting user's id, and any check
        // on the value happens inside setHoursDefaultTimingType.
        rtobConf.setHoursDefaultTimingType(t, req.getUserId());
        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        req.renderJson(r);

    }

}
