/*
 * Serves search, single-item view and form defaults for work hours as JSON to clients holding a
 * valid "jtbauth" token. Authentication attaches the session, and req.getUserId() from it is
 * passed to each WorkHourService call. searchAction converts a zero-based page number and optional
 * filters into an options map.
 */
package itx.r2b.controller.app;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.RelayBaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.WebSession;
import itx.erp.helper.ErpConfig;
import itx.r2b.RtobObjectContainer;
import itx.r2b.conf.RtobConf;
import itx.r2b.model.WorkHour;
import itx.r2b.service.WorkHourService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import jtbcore.db.common.QueryResult;
import jtbcore.exception.JTBException;

public class RtobHourController extends RelayBaseController{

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
	public boolean checkAuthentication(WebRequest req) throws Exception {
		String jtbauth = req.getParameter("jtbauth");
		WebSession s = RtobObjectContainer.getInstance().getWebSessionService().readSession(jtbauth);
		if(s != null) {
			req.setWebSession(s);
			return true;
		}
		return false;
	}

	public void searchAction(WebRequest req) throws StreamWriteException, DatabindException, IOException, SQLException, JTBException {
		// The page number becomes a row offset: for example, pageNo 3 with a listLimit of 10 gives
		// start 30. A missing pageNo means the first page.
		Integer pageNo = req.getParamInt("pageNo", 0);
		Map<String, Object> opts = new HashMap<String, Object>();
		opts.put("start", pageNo*listLimit);
		opts.put("pageSize", listLimit);
		opts.put("q", req.getParameter("q"));

		// Each filter is added only when its parameter is present. sd and ed map to startDate and
		// endDate. The status filter here is named reportStatus, unlike the feedback search's
		// status.
		if(req.hasParameter("cid")) opts.put("cid", req.getParamInt("cid"));
		if(req.hasParameter("uid")) opts.put("uid", req.getParamIntStripPrefix("uid"));
		if(req.hasParameter("sd")) opts.put("startDate", req.getParamDate("sd"));
		if(req.hasParameter("ed")) opts.put("endDate", req.getParamDate("ed"));
		if(req.hasParameter("reportStatus")) opts.put("reportStatus", req.getParameter("reportStatus"));

		QueryResult<WorkHour> qrs = workHourService.searchHours(opts, req.getUserId());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("hours", qrs.getObjects());
		result.put("start", qrs.getStart());
		result.put("pageSize", qrs.getPageSize());
		result.put("rowCount", qrs.getRowCount());
		req.renderJson(result);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		// A null result renders "Hour not found" with error true instead of a hour object.
		WorkHour h = workHourService.readHour(req.getParamInt("hourId"), req.getUserId());
		Map<String, Object> r = new HashMap<String, Object>();
		if(h == null) {
			r.put("error", true);
			r.put("message", "Hour not found");
		} else {
			r.put("success", true);
			r.put("hour", h);
		}

		req.renderJson(r);
	}
	
	/**
	 * Returns an unsaved WorkHour whose only preset value is the configured default timing type.
	 * The client can use it to prefill a new entry.
	 */
	public void defaultsAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		WorkHour h = new WorkHour();
		h.setTimingType(RtobConf.getInstance().getHoursDefaultTimingType());
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("hour", h);
		req.renderJson(r);
	}

}
