/*
 * Exposes the app authorisation requests as JSON actions, each of which delegates to the injected
 * RelayService and then renders a map with success set to true. A listing action fetches recent
 * requests, and the other three actions truncate the list, accept a request or reject one. The
 * relayService field must be set through the setter before any action runs.
 */
package itx.r2b.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.r2b.model.AppAuthRequest;
import itx.r2b.service.RelayService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.JTBException;

public class AppAuthRequestController extends BaseController {

    protected RelayService relayService;

    public RelayService getRelayService() {
        return relayService;
    }

    public void setRelayService(RelayService relayService) {
        this.relayService = relayService;
    }

    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        // Every request goes straight to the base class's executeAction; unlike
        // RtobSettingsController, no checkAdmin call comes first.
        super.executeAction(webRequest);
    }

    public void listAuthsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
        Integer lastReqId = req.getParamInt("lastAppAuthRequestId");
        // The limit of 100 and the client's lastAppAuthRequestId are passed unchanged to
        // readLastAuths, and the result is returned under the key requests.
        List<AppAuthRequest> authreqs = relayService.readLastAuths(100, lastReqId);
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        r.put("requests", authreqs);
        req.renderJson(r);
    }

    public void truncateRequestsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
        relayService.truncateRequests();
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        req.renderJson(r);
    }

    public void acceptRequestAction(WebRequest req) throws SQLException, IOException, JTBException {
        // Accepting needs three ids: the request's id, the id of the user acting now, and the
        // selectedUserId picked by the client; success is rendered only if this call returns
        // without throwing.
        getRelayService().acceptRequest(
                req.getParamInt("id"),
                req.getUserId(),
                req.getParamInt("selectedUserId")
        );
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        req.renderJson(r);
    }

    public void rejectRequestAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException {
        // Rejecting records only the request id and the acting user's id; unlike accepting, no
        // selected user is involved.
        getRelayService().rejectRequest(req.getParamInt("id"), req.getUserId());
        Map<String, Object> r = new HashMap<>();
        r.put("success", true);
        req.renderJson(r);
    }

}
