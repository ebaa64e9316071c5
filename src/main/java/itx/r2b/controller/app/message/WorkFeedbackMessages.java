/*
 * Builds WorkFeedback entries from the request's "data" object and saves or deletes them through
 * WorkFeedbackService, always passing the caller's user id. buildFeedback loads the existing entry
 * when "workFeedbackId" is given and otherwise creates one owned by the caller. It then combines
 * the "deadline" date with a separate "HH:MM" time string into a single deadline. saveAction
 * builds, saves and echoes the entry; deleteAction removes an entry by the id sent in "data".
 */
package itx.r2b.controller.app.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import itx.core.web.WebRequest;
import itx.r2b.model.WorkFeedback;
import itx.r2b.service.WorkFeedbackService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.NumberUtil;

@SuppressWarnings({"unchecked"})
public class WorkFeedbackMessages
{
	protected WorkFeedbackService workFeedbackService;

	public WorkFeedbackService getWorkFeedbackService()
	{
		return workFeedbackService;
	}

	public void setWorkFeedbackService(WorkFeedbackService workFeedbackService)
	{
		this.workFeedbackService = workFeedbackService;
	}

	protected WorkFeedback buildFeedback(WebRequest req) throws SQLException, JTBException, JsonMappingException, JsonProcessingException
	{
		KeyValueList kvlh = req.getKvl().getObject("data");

		// Find out if we are going to add a new work feedback entry
		// or going to edit an existing one.
		WorkFeedback wf;
		Integer workFeedbackId = kvlh.getValueInt("workFeedbackId");
		if (workFeedbackId != null)
		{
			// Existing entries are read together with the caller's user id; new ones get that user
			// id as owner.
			wf = workFeedbackService.readFeedback(workFeedbackId, req.getUserId());
		}
		else
		{
			// Create new work feedback object.
			wf = new WorkFeedback();
			wf.setUserId(req.getUserId());
		}

		wf.setStatus(kvlh.getValue("status"));
		wf.setFeedbackType(kvlh.getValue("feedbackType"));
		wf.setDeadline(kvlh.getValueDate("deadline"));

		// Parse deadline time string to Date.
		String deadlineTime = kvlh.getValue("deadlineTime");
		// The time must be exactly two digits, a colon and two digits; "9:30" or a missing value
		// falls back to "00:00".
		if (deadlineTime == null || !deadlineTime.matches("^\\d\\d:\\d\\d$"))
		{
			deadlineTime = "00:00";
		}

		String[] toks = deadlineTime.split(":");
		// After the pattern check both parts are digits, so parsing succeeds. The range check then
		// rejects values such as "25:70" and leaves the parsed date unchanged.
		Integer hour = NumberUtil.tryParseInt(toks[0]);
		Integer mins = NumberUtil.tryParseInt(toks[1]);
		if (hour >= 0 && hour <= 23 && mins >= 0 && mins <= 59)
		{
			// With no deadline date, today's date at midnight is the base. For example, "14:05"
			// with no date gives today at 14:05, and no date with no time gives today at 00:00.
			Date d = wf.getDeadline();
			if (d == null)
			{
				d = new Date();
				d.setSeconds(0);
				d.setHours(0);
				d.setMinutes(0);
			}

			// The deprecated Date setters work in the JVM's default time zone; an existing
			// deadline keeps its seconds.
			d.setHours(hour);
			d.setMinutes(mins);
			wf.setDeadline(d);
		}

		wf.setCustomerId(kvlh.getValueInt("customerId"));
		wf.setShortDescription(kvlh.getValueTrim("shortDescription"));
		wf.setLongDescription(kvlh.getValue("longDescription"));

		return (wf);
	}

	public void saveAction(WebRequest req) throws SQLException, JTBException, IOException
	{
		WorkFeedback wf = buildFeedback(req);
		// The response's "workId" holds the feedback id read from the entry after save.
		workFeedbackService.save(wf, req.getUserId());

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("workId", wf.getWorkFeedbackId());
		result.put("feedback", wf);

		req.renderJson(result);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException
	{
		// "data" holds the feedback id here, read as a plain integer parameter, and the caller's
		// user id goes along with the delete.
		Integer workFeedbackId = req.getParamInt("data");
		workFeedbackService.deleteFeedback(workFeedbackId, req.getUserId());

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);

		req.renderJson(result);
	}
}
