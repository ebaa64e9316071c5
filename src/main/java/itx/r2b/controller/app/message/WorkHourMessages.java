/*
 * Turns posted work-hour data into a WorkHour and saves or deletes it through the injected
 * WorkHourService, answering each request with a JSON result. buildHour either loads the caller's
 * existing record by workHourId or starts a new one owned by the caller, then overwrites its
 * fields from the request's "data" object. saveAction checks that a stored record is still open
 * before saving. The service must be set before any action runs.
 */
package itx.r2b.controller.app.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import itx.core.web.WebRequest;
import itx.r2b.model.WorkHour;
import itx.r2b.service.WorkHourService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.InvalidStateException;
import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.NumberUtil;

public class WorkHourMessages {
	protected WorkHourService workHourService;
	
	public WorkHourService getWorkHourService() {
		return workHourService;
	}

	public void setWorkHourService(WorkHourService workHourService) {
		this.workHourService = workHourService;
	}

	/**
	 * Fills a WorkHour from the "data" object: the days come from startDate and endDate, and the
	 * HH:mm text in startTime and endTime sets the clock part of those dates.
	 */
	protected WorkHour buildHour(WebRequest req) throws SQLException, JTBException, JsonMappingException, JsonProcessingException {
		KeyValueList hourKvl = req.getKvl().getObject("data");
		
		Integer workHourId = hourKvl.getValueInt("workHourId");
		WorkHour wh;
		
		// An id means an update, so the stored record is loaded with the caller's user id and
		// changed in place; without one, a new record is owned by the caller.
		if(workHourId!=null) {
			wh=workHourService.readHour(workHourId, req.getUserId());
		} else {
			wh=new WorkHour();
			wh.setUserId(req.getUserId());
		}
		
		wh.setCustomerId(hourKvl.getValueInt("customerId"));
		
		wh.setShortDescription(hourKvl.getValueTrim("shortDescription"));
		wh.setTimingType(hourKvl.getValue("timingType"));
		
		wh.setStartTime(hourKvl.getValueDate("startDate"));
		String startTime = hourKvl.getValue("startTime");
		
		// Anything other than two digits, a colon and two digits falls back to midnight: "9:30"
		// becomes "00:00" and sets the time to 0:00. "25:10" passes the pattern but fails the
		// range check below, so the date keeps the time it was parsed with.
		if(startTime==null || !startTime.matches("^\\d\\d:\\d\\d$"))
			startTime="00:00";
		
		String[] toks = startTime.split(":");
		Integer hour= NumberUtil.tryParseInt(toks[0]);
		Integer mins= NumberUtil.tryParseInt(toks[1]);
		
		if(hour>=0 && hour<=23 && mins>=0 && mins<=59) {
			Date d = wh.getStartTime();
			// With no start date, the given time is put on the current day with seconds cleared.
			if(d==null) {
				d=new Date();
				d.setSeconds(0);
				d.setHours(0);
				d.setMinutes(0);
			}
			d.setHours(hour);
			d.setMinutes(mins);
			wh.setStartTime(d);
		}
		
		wh.setEndTime(hourKvl.getValueDate("endDate"));
		String endTime = hourKvl.getValue("endTime");
		
		// Same rules as the start time: invalid text means 00:00, and out-of-range values leave
		// the end date's time untouched.
		if(endTime==null || !endTime.matches("^\\d\\d:\\d\\d$") )
			endTime="00:00";
		
		String[] endToks = endTime.split(":");
		Integer endHour= NumberUtil.tryParseInt(endToks[0]);
		Integer endMins= NumberUtil.tryParseInt(endToks[1]);
		
		
		if(endHour>=0 && endHour<=23 && endMins>=0 && endMins<=59) {
			Date d = wh.getEndTime();
			if(d==null) {
				d=new Date();
				d.setSeconds(0);
				d.setHours(0);
				d.setMinutes(0);
			}
			d.setHours(endHour);
			d.setMinutes(endMins);
			wh.setEndTime(d);
		}
	
		wh.setDuration(hourKvl.getValueDouble("duration"));
		wh.setLongDescription(hourKvl.getValue("longDescription"));
		
		return wh;
	}

	
	
	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException {
		WorkHour wh = buildHour(req);
		
		// Only updates are checked: the stored record is read again and the save is refused unless
		// its report status is exactly "open". New hours skip this check.
		if(wh.getWorkHourId()!=null) {
			WorkHour oldHour = workHourService.readHour(wh.getWorkHourId(), req.getUserId());
			if(!"open".equals(oldHour.getReportStatus())) {
				throw new InvalidStateException("WorkHour already processed. Unable to update..");
			}
		}
		workHourService.save(wh, req.getUserId());
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("workHourId", wh.getWorkHourId());
		result.put("hour", wh);
		
		req.renderJson(result);
	}

	
	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The id to delete is the "data" parameter itself and is passed along with the caller's
		// user id.
		Integer workHourId = req.getParamInt("data");
				
		workHourService.deleteHour(workHourId, req.getUserId());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
}
