/*
 * Reads and changes the relay connection settings by combining the local RtobConf singleton with
 * calls to the remote relay service over HTTP POST, then answers each action with a JSON map.
 * Saving first updates local flags, then asks the remote service to apply alias, password and
 * location. On failure it checks whether the new credentials work anyway before restarting the
 * relay. Registration and authentication both end by writing the r2b_* app settings and marking
 * the relay configured through RelayService. The constructor binds rtobConf, while relayService
 * must be injected through its setter.
 */
package itx.r2b.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.r2b.RtobObjectContainer;
import itx.r2b.StartRtob;
import itx.r2b.conf.RtobConf;
import itx.r2b.relay.RelayHandler;
import itx.r2b.service.RelayService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.ContainerException;
import jtbcore.exception.InvalidArgument;
import jtbcore.util.PasswordUtil;
import jtbcore.util.RequestUrl;

public class RelaySettingsController extends BaseController {
    
    protected RelayService relayService;
    /**
     * Taken from the RtobConf singleton in the constructor, so every action reads and writes the
     * same shared configuration.
     */
    protected RtobConf rtobConf;
    
    public RelaySettingsController() {
        rtobConf = RtobConf.getInstance();
    }

    public RelayService getRelayService() {
        return relayService;
    }
    public void setRelayService(RelayService relayService) {
        this.relayService = relayService;
    }
    
    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        super.executeAction(webRequest);
    }
    
    /**
     * Routing counts as editable only when the app is neither hosted nor in desktop mode; this
     * decides whether the API can be switched off and whether relayLocation is sent on save.
     */
    protected boolean relayRoutingEditable() throws ContainerException {
        RtobObjectContainer oc = RtobObjectContainer.getInstance();
        if( oc.isHosted() ) return false;
        if( oc.getAppConfig().isDesktopMode() ) return false;
        return true;
    }
    
    public void settingsAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, URISyntaxException, ContainerException {

        // look up the current location url of this relay
        String locationUrl = null;
        // Any failure in this lookup is printed and swallowed, so locationUrl stays null and the
        // rest of the settings are still returned.
        try {
            RequestUrl ru = new RequestUrl("https://www.relay-service.example/route/" + rtobConf.getRelayName());
            ru.post();
            String jsondata = ru.getResponseData();
            ObjectMapper om = new ObjectMapper();
            JsonNode jn = om.readTree(jsondata);
            // Only the presence of the success key is checked here, not its value; the url is
            // taken whenever both keys exist.
            if( jn.has("success") && jn.has("url") ) {
                locationUrl = jn.get("url").asText();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        r.put("rtobApiActive", rtobConf.isActive());
        r.put("rtobRelayName", rtobConf.getRelayName());
        r.put("rtobRelayAlias", rtobConf.getRelayAlias());
        r.put("rtobPassword", rtobConf.getPassword());
        r.put("rtobAuthenticationMethod", rtobConf.getAuthenticationMethod());
        r.put("rtobAppUrl", rtobConf.getAppUrl());
        r.put("rtobAdminUrl", rtobConf.getAdminUrl());
        r.put("relayRoutingEditable", relayRoutingEditable());
        r.put("locationUrl", locationUrl);
        req.renderJson(r);

    }

    public void saveSettingsAction(WebRequest req) throws SQLException, IOException, URISyntaxException, InvalidArgument, ContainerException {
        // stop service, disable active!
        if( relayRoutingEditable() && !req.getParamBool("apiActive")) {
            rtobConf.setApiActive(false);
            StartRtob.stopRelay();
            Map<String,Object> r = new HashMap<>();
            r.put("success", true);
            req.renderJson(r);
            return;
        }

        // api active
        rtobConf.setApiActive(true);

        // save authentication method and app url!
        rtobConf.setAuthenticationMethod(req.getParameter("authenticationMethod"));
        if (req.hasParameter("rtobAppUrl")) {
            rtobConf.setAppUrl(req.getParameter("rtobAppUrl"));
        }

        RequestUrl ru = new RequestUrl("https://www.relay-service.example/api/updatesettings");
        ru.setRequestParam("relayName", rtobConf.getRelayName());
        // The currently stored password authenticates this call, while newPassword carries the
        // value the user requested.
        ru.setRequestParam("password", rtobConf.getPassword());
        ru.setRequestParam("relayAlias", req.getParameter("relayAlias"));
        ru.setRequestParam("newPassword", req.getParameter("password"));
        if (relayRoutingEditable()) {
            ru.setRequestParam("relayLocation", req.getParameter("relayLocation"));
        }
        ru.post();
        String jsondata = ru.getResponseData();
        ObjectMapper om = new ObjectMapper();
        JsonNode jnroot = om.readTree(jsondata);

        if (jnroot.has("success") && jnroot.get("success").asBoolean()) {
            if (jnroot.has("relayAlias")) {
                rtobConf.setRelayAlias(jnroot.get("relayAlias").asText());
            }
            // The stored password is replaced only when a password parameter was sent and it
            // differs from the one already stored.
            if (req.hasParameter("password") && !req.getParameter("password").equals(rtobConf.getPassword())) {
                rtobConf.setPassword(req.getParameter("password"));
            }
            // start service if relay enabled
            if (RelayHandler.relayEnabled()) {
                StartRtob.startRelay();
            } else {
                StartRtob.stopRelay();
            }
            Map<String,Object> r = new HashMap<>();
            r.put("success", true);
            req.renderJson(r);
            return;
        }

        // an error occurred!!! check if we can login with the new alias and pw and save it!
        RequestUrl ru2 = new RequestUrl("https://www.relay-service.example/api/checkww");
        ru2.setRequestParam("relayAlias", req.getParameter("relayAlias"));
        ru2.setRequestParam("password", req.getParameter("password"));
        ru2.post();
        String jsondata2 = ru2.getResponseData();
        ObjectMapper om2 = new ObjectMapper();
        JsonNode jnroot2 = om2.readTree(jsondata2);
        if (jnroot2.has("success") && jnroot2.get("success").asBoolean()) {
            // new one works as well!
            rtobConf.setRelayAlias(req.getParameter("relayAlias"));
            rtobConf.setPassword(req.getParameter("password"));
        }

        // restart relay handler!
        StartRtob.startRelay();

        Map<String,Object> r = new HashMap<>();
        r.put("error", true);
        // The remote message is used only when the first response carries both error and message;
        // otherwise a fixed Dutch text is sent.
        if (jnroot.has("error") && jnroot.has("message")) {
            r.put("message", jnroot.get("message").asText());
        } else {
            r.put("message", "Onbekende fout opgetreden");
        }
        req.renderJson(r);

    }

    public void relayConfiguredAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
        Map<String,Object> r = new HashMap<>();
        r.put("success", true);
        r.put("configured", getRelayService().isConfigured());
        req.renderJson(r);
    }

    public void registerAppAction(WebRequest req) throws SQLException, IOException, URISyntaxException {
        // A missing alias becomes an empty string and surrounding whitespace is trimmed, so an
        // alias of " skip " still matches the skip branch.
        String relayAlias = req.getParameter("relayAlias");
        if (relayAlias == null) {
            relayAlias = "";
        }
        relayAlias = relayAlias.trim();

        // With the alias skip, the relay is marked configured without contacting the remote
        // service or writing any r2b_* settings.
        if ("skip".equals(relayAlias)) {
            getRelayService().markConfigured();
            Map<String,Object> r = new HashMap<>();
            r.put("success", true);
            req.renderJson(r);
            return;
        }

        // A fresh password is generated for the registration and is saved locally only if the
        // remote service accepts it.
        String password = PasswordUtil.generatePassword();

        RequestUrl ru = new RequestUrl("https://www.relay-service.example/api/register");
        ru.setRequestParam("relayAlias", relayAlias);
        ru.setRequestParam("password", password);
        ru.post();
        String jsondata = ru.getResponseData();
        ObjectMapper om = new ObjectMapper();
        JsonNode jnroot = om.readTree(jsondata);
        if (jnroot.has("success") && jnroot.get("success").asBoolean()) {
            // The relay name and alias are taken from the remote response rather than from the
            // request, and r2b_active is set to 1.
            getRelayService().getAppConfig().setSetting("r2b_active", "1");
            getRelayService().getAppConfig().setSetting("r2b_relayName", jnroot.get("relayName").asText());
            getRelayService().getAppConfig().setSetting("r2b_relayAlias", jnroot.get("relayAlias").asText());
            getRelayService().getAppConfig().setSetting("r2b_password", password);

            getRelayService().markConfigured();
            Map<String,Object> r = new HashMap<>();
            r.put("success", true);
            req.renderJson(r);
            return;
        }
        Map<String,Object> r = new HashMap<>();
        r.put("error", true);
        String errorCode = jnroot.get("error_code").asText();
        r.put("error_code", errorCode);
        // Known error codes are mapped to fixed Dutch messages, and any other code falls back to
        // the message sent by the server.
        if ("invalid_name".equals(errorCode)) {
            r.put("message", "Ongeldige naam. Alleen letters + cijfers toegestaan");
        } else if ("already_used".equals(errorCode)) {
            r.put("message", "Naam reeds in gebruik");
        } else if ("complexity_password".equals(errorCode)) {
            r.put("message", "Wachtwoord te eenvoudig");
        } else if ("internal_error".equals(errorCode)) {
            r.put("message", "Interne fout opgetreden. Probeer opnieuw");
        } else {
            r.put("message", jnroot.get("message").asText());
        }
        req.renderJson(r);
    }

    public void authAppAction(WebRequest req) throws SQLException, IOException, URISyntaxException {

        String relayAlias = req.getParameter("relayAlias");
        if (relayAlias == null) {
            relayAlias = "";
        }
        relayAlias = relayAlias.trim();

        // Unlike the alias, the password is passed on exactly as received, without a null check or
        // trimming.
        String password = req.getParameter("password");

        RequestUrl ru = new RequestUrl("https://www.relay-service.example/api/checkww");
        ru.setRequestParam("relayAlias", relayAlias);
        ru.setRequestParam("password", password);
        ru.post();
        String jsondata = ru.getResponseData();
        ObjectMapper om = new ObjectMapper();
        JsonNode jnroot = om.readTree(jsondata);
        if (jnroot.has("success") && jnroot.get("success").asBoolean()) {
            // These are the same settings that registration writes, except that the stored
            // password is the one the user entered.
            getRelayService().getAppConfig().setSetting("r2b_active", "1");
            getRelayService().getAppConfig().setSetting("r2b_relayName", jnroot.get("relayName").asText());
            getRelayService().getAppConfig().setSetting("r2b_relayAlias", jnroot.get("relayAlias").asText());
            getRelayService().getAppConfig().setSetting("r2b_password", password);
            getRelayService().markConfigured();
            Map<String,Object> r = new HashMap<>();
            r.put("success", true);
            req.renderJson(r);
            return;
        }
        Map<String,Object> r = new HashMap<>();
        r.put("error", true);
        r.put("message", jnroot.get("message").asText());
        req.renderJson(r);
    }

}
