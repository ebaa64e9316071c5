/*
 * Serves a work-hour report over one shared SqlConnection. indexAction builds the report from
 * request filters and returns its lines, totals and customer name as JSON. exportAction builds the
 * same report from shorter parameter names and writes it to an Excel file. The file is then either
 * opened locally or streamed as a download. updateAction writes a report status for each listed
 * line, then asks WorkOrderService to re-evaluate each work order those lines belong to. Both
 * injected collaborators must be set before any action runs.
 */
package itx.r2b.controller.reporting;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.util.LangUtil;
import itx.r2b.RtobObjectContainer;
import itx.r2b.reports.WorkHourReportV1;
import itx.r2b.service.WorkOrderService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.db.common.SqlConnection;
import jtbcore.db.export.ExcelExporter;
import jtbcore.exception.FileException;
import jtbcore.exception.InvalidArgument;
import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.FileUtil;
import jtbcore.util.ProcUtil;

public class WorkHourReportController extends BaseController {
	
	/**
	 * Used both to build the report and for the direct lookups and status writes in the actions
	 * below.
	 */
	protected SqlConnection connection;
	
	/**
	 * Only updateAction uses this, after all of its status rows are written.
	 */
	protected WorkOrderService workOrderService;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}
	
	public WorkOrderService getWorkOrderService() {
		return workOrderService;
	}

	public void setWorkOrderService(WorkOrderService workOrderService) {
		this.workOrderService = workOrderService;
	}

	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, InvalidArgument
	{
		// A fresh report per request, so filters set for one request never carry over to another.
		WorkHourReportV1 r = new WorkHourReportV1();
		r.setConnection(connection);
		
		// Each optional filter is set only when its parameter is present; otherwise the report
		// keeps whatever it already holds.
		if(req.hasParameter("customerId"))
			r.setCustomerId(req.getParamInt("customerId"));
		
		if(req.hasParameter("startDate"))
			r.setStartDate(req.getParamDate("startDate"));
		
		if(req.hasParameter("endDate"))
			r.setEndDate(req.getParamDate("endDate"));

		// Each true flag adds one status to the filter, e.g. rsOpen and rsProcessed both true add
		// "open" and then "processed".
		if(req.getParamBool("rsOpen"))
			r.addReportStatus("open");

		if(req.getParamBool("rsInprogress"))
			r.addReportStatus("inprogress");

		if(req.getParamBool("rsCancelled"))
			r.addReportStatus("cancelled");

		if(req.getParamBool("rsProcessed"))
			r.addReportStatus("processed");
		
		if(req.hasParameter("widgetType"))
			r.setWidgetType(req.getParameter("widgetType"));
		
		// The totals put in the result below are read from r only after this call.
		List<Map<String,Object>> lines = r.buildReport();
		
		String customerName = null;
		
		// The customer name is looked up only when a customer filter was given; otherwise it stays
		// null in the result.
		if(r.getCustomerId()!=null)
			customerName = connection.queryValue("select customer_name from customer__customer where customer_id = ?", String.class, new Object[] { r.getCustomerId() });
		
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("success", true);
		result.put("customerName", customerName);
		result.put("customerId", r.getCustomerId());
		result.put("lines", lines);
		result.put("totalPrice", r.getTotalPrice());
		result.put("totalNumbers", r.getTotalNumbers());
		result.put("totalDuration", r.getTotalDuration());
		
		req.renderJson(result);
		
	}

	public synchronized void updateAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException, JTBException
	{
		
		// Keyed as widget type, dash, ref id, e.g. "WorkHour-42"; a line repeated in the request
		// overwrites its own entry.
		Map<String,String> updatedStatus = new HashMap<String,String>();
		List<Integer> workOrderIds = new ArrayList<Integer>();
		
		KeyValueList kvl = req.getKvl();
		String newStatus = kvl.getValue("newStatus");
		// The JSON body carries one newStatus for every line, and each line gives its widget_type
		// and ref_id.
		List<KeyValueList> lines = kvl.getList("lines");
		
		for(KeyValueList l : lines) {
						
			String widgetType = l.getValue("widget_type");
			Integer refId = l.getValueInt("ref_id");
			String refTable = null;
			
			// The six SF widget types map to work_widget and WorkHour to work_hour; any other type
			// is logged and skipped, so it gets no entry in updatedStatus.
			if("SFHourWidget".equals(widgetType) || "SFHourLabelWidget".equals(widgetType) || 
			"SFMoneyWidget".equals(widgetType) || "SFMoneyLabelWidget".equals(widgetType) ||
			"SFNumberWidget".equals(widgetType) || "SFNumberLabelWidget".equals(widgetType)
			)
				refTable = "work_widget";
			else if ("WorkHour".equals(widgetType))
				refTable = "work_hour";
		
			if(refTable==null) {
				System.err.println("Error, ref table not found for: " + widgetType + " - " + refId);
				continue;
			}
			
			// A select-then-write upsert: insert when no status row exists yet, otherwise update.
			// The check and the write are separate statements; the action is synchronized, so two
			// updates of the same line can't both insert.
			Integer r = connection.queryValue("select ref_id from rtob__report_record_status where ref_id=? and ref_table=?", Integer.class, new Object[] { refId, refTable });
			
			if(r==null) {
				
				connection.query(
					"insert into rtob__report_record_status (ref_id, ref_table, status) values (?, ?, ?)", 
					new Object[] { refId, refTable, newStatus });
				
			}else {
				
				connection.query(
					"update rtob__report_record_status set status = ? where ref_id = ? and ref_table = ?", 
					new Object[] { newStatus, refId, refTable });
				
			}
			
			updatedStatus.put(widgetType + "-" + refId, newStatus);
			
			// Only work_widget lines are traced back to a work order; indexOf keeps each work
			// order id once, however many of its widgets were listed.
			if("work_widget".equals(refTable)) {
				Integer workOrderId = connection.queryValue("select work_order_id from rtob__work_widget where work_widget_id = ?", Integer.class, new Object[] { refId }); 
				if(workOrderIds.indexOf(workOrderId)==-1)
					workOrderIds.add(workOrderId);
			}
			
		}
		
		// Runs once per distinct work order after every line has been written, so each
		// re-evaluation sees all new statuses from this request.
		for(int x=0; x<workOrderIds.size(); x++) {
			workOrderService.autoUpdateStatus(workOrderIds.get(x), req.getUserId());
		}		
		
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		r.put("updatedStatus", updatedStatus);
		req.renderJson(r);
		
	}

	/**
	 * Takes cid, s and e instead of customerId, startDate and endDate, and applies no widgetType
	 * filter.
	 */
	public void exportAction(WebRequest req) throws SQLException, FileException, IOException, InvalidArgument
	{
		
		LangUtil lu = LangUtil.getInstance();

		WorkHourReportV1 r = new WorkHourReportV1();
		r.setConnection(connection);
		
		if(req.hasParameter("cid"))
			r.setCustomerId(req.getParamInt("cid"));
		
		if(req.hasParameter("s"))
			r.setStartDate(req.getParamDate("s"));
		
		if(req.hasParameter("e"))
			r.setEndDate(req.getParamDate("e"));
		
		if(req.getParamBool("rsOpen"))
			r.addReportStatus("open");

		if(req.getParamBool("rsInprogress"))
			r.addReportStatus("inprogress");

		if(req.getParamBool("rsCancelled"))
			r.addReportStatus("cancelled");

		if(req.getParamBool("rsProcessed"))
			r.addReportStatus("processed");

		List<Map<String,Object>> lines = r.buildReport();
		
		// Every export goes to a file of its own in the temp location, so exports at the same time don't share it.
		String path = File.createTempFile("wh-export-", ".xlsx", new File(RtobObjectContainer.getInstance().getTempDir())).getPath();
		// The header order matches the indexes of el below.
		ExcelExporter e = new ExcelExporter(path);
		e.writeHeader(new String[] { "Type", "Relatie", "Omschrijving", "Start", "Einde", "Uren", "Aantallen", "Prijs", "Rapport status" });
		
		for(Map<String,Object> l : lines) {
			Object[] el = new Object[9];
			// Type and status go out as translations, looked up by keys such as
			// "widgetType.description.WorkHour" and "reportStatus.open".
			el[0] = lu.t("widgetType.description." + l.get("widget_type"));
			el[1] = l.get("customer_name");
			el[2] = l.get("description");
			el[3] = l.get("entry_date");
			el[4] = l.get("end_time");
			el[5] = l.get("duration");
			el[6] = l.get("number");
			el[7] = l.get("price");
			el[8] = lu.t("reportStatus." + l.get("status"));
			e.writeRow(el);
		}
		
		// The file is closed before it is opened or streamed, so the whole content is written
		// first.
		e.closeFile();
		
		// For an embedded request the file is opened in a local browser and kept. Otherwise it is
		// streamed in the response and then deleted.
		if(req.isEmbeddedRequest()) {
		
			File f = new File(path);
			ProcUtil.openUrlInBrowser(f.getAbsolutePath());
			
		}else {
			
			File f = new File(path);
			HttpServletResponse response = req.getResponse();
			response.setHeader("Content-type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			// The download always carries this fixed name, not the name of the temp file.
			response.setHeader("Content-Disposition", "attachment; filename=\"wh-export.xlsx\"");
			OutputStream os = response.getOutputStream();
			FileUtil.file2outputstream(f, os);
			os.close();
			f.delete();
							
		}

	}
	
}
