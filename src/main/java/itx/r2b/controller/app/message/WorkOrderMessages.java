/*
 * Turns work-order data posted as a JSON "data" parameter into a WorkOrder with its list of
 * widgets, and saves or deletes it through WorkOrderService. buildWork loads an existing order by
 * id or starts a new one for the caller, then overwrites its fields. saveAction refuses to change
 * orders whose stored status is not "open", then saves the order. It can also store an uploaded
 * "file" part through FileService, write it under the configured files directory and link it to
 * the order. All three services must be set before an action runs.
 */
package itx.r2b.controller.app.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.JsonMappingException;

import itx.core.web.WebRequest;
import itx.erp.base.model.DbFile;
import itx.erp.base.model.User;
import itx.erp.base.service.FileService;
import itx.erp.base.service.UserService;
import itx.r2b.RtobObjectContainer;
import itx.r2b.model.WorkOrder;
import itx.r2b.model.WorkWidget;
import itx.r2b.service.WorkOrderService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.InvalidStateException;
import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;
import jtbcore.util.FileUtil;
import jtbcore.util.NumberUtil;

public class WorkOrderMessages {
	protected WorkOrderService workOrderService;
	protected FileService fileService;
	protected UserService userService;
	public WorkOrderService getWorkOrderService() {
		return workOrderService;
	}
	public void setWorkOrderService(WorkOrderService workOrderService) {
		this.workOrderService = workOrderService;
	}
	
	
	public FileService getFileService() {
		return fileService;
	}
	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}
	
	
	public UserService getUserService() {
		return userService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}


	/**
	 * Unlike the work-hour variant, the payload is read by parsing the raw "data" request
	 * parameter as JSON.
	 */
	protected WorkOrder buildWork(WebRequest req) throws SQLException, JTBException, JsonMappingException, JsonProcessingException {
		KeyValueList kvl = KeyValueList.fromJson(req.getParameter("data"));
		
		Integer workOrderId = kvl.getValueInt("workOrderId");
		WorkOrder wo;
		
		if(workOrderId!=null) {
			wo=workOrderService.readWork(workOrderId, req.getUserId());
		} else {
			wo = new WorkOrder();
			wo.setUserId(req.getUserId());
		}
		
		wo.setCustomerId(kvl.getValueInt("customerId"));
		wo.setDescription(kvl.getValueTrim("description"));
		wo.setLocationText(kvl.getValueTrim("location"));
		wo.setOrderDate(kvl.getValueDate("orderDate"));
		String orderTime = kvl.getValue("orderTime");
		
		// Only HH:mm text is used and anything else becomes midnight; hours over 23 or minutes
		// over 59 leave the order date's time unchanged. For example, "07:45" on an order dated
		// today sets it to 7:45 today.
		if(orderTime==null || !orderTime.matches("^\\d\\d:\\d\\d$"))
			orderTime="00:00";
		
		String[] toks = orderTime.split(":");
		Integer hour= NumberUtil.tryParseInt(toks[0]);
		Integer mins= NumberUtil.tryParseInt(toks[1]);
		
		if(hour>=0 && hour<=23 && mins>=0 && mins<=59) {
			Date d = wo.getOrderDate();
			if(d==null) {
				d=new Date();
				d.setSeconds(0);
				d.setHours(0);
				d.setMinutes(0);
			}
			d.setHours(hour);
			d.setMinutes(mins);
			wo.setOrderDate(d);
		}
		
		
		// The posted list replaces the order's widgets, so stored widgets missing from the request
		// are no longer on the returned order.
		List<WorkWidget> postedWidgets = new ArrayList<WorkWidget>();
		
		List<KeyValueList> widgetKvls = kvl.getList("widgets");
		for (int x = 0; x < widgetKvls.size(); x++) {
			KeyValueList widgetKvl = widgetKvls.get(x);
			WorkWidget ww=null;
			
			Integer workWidgetId = widgetKvl.getValueInt("workWidgetId");
			
			// reuse the already stored widget with the same id, if any
			if(workWidgetId!=null)
				for(WorkWidget oldWidget:wo.getWidgets())
					if(oldWidget.getWorkWidgetId().equals(workWidgetId)) {
						ww=oldWidget;
						break;
					}
			// A widget without an id, or whose id isn't among the order's current widgets, starts
			// as a new object; the posted id is still copied onto it below.
			if(ww==null) {
				ww=new WorkWidget();
			}
			
			ww.setWorkWidgetId(workWidgetId);
	
			ww.setWidgetType(widgetKvl.getValue("widgetType"));
			// Label and value are only overwritten when present, so a reused widget keeps its old
			// text for keys the request omits.
			if(widgetKvl.hasValue("label"))
				ww.setWidgetLabel(widgetKvl.getValueTrim("label"));
			if(widgetKvl.hasValue("value"))
				ww.setWidgetValue1(widgetKvl.getValueTrim("value"));
			
			postedWidgets.add(ww);
		}
		
		wo.setWidgets(postedWidgets);		
		return wo;
	}
	
	public void saveAction(WebRequest req) throws  SQLException, JTBException, StreamWriteException, DatabindException, IOException, ServletException {
		WorkOrder wo=buildWork(req);
		
		if(wo.getWorkOrderId()!=null) {
			WorkOrder oldOrder = workOrderService.readWork(wo.getWorkOrderId(), req.getUserId());
			
			if(!"open".equals(oldOrder.getStatus())) {
				throw new InvalidStateException("WorkOrder not writable, status: "+oldOrder.getStatus());
			}
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		// The order is saved before the upload so that it has a workOrderId to link the file to.
		workOrderService.saveApp(wo, req.getUserId());
		
		
		Part part = req.getRequest().getPart("file");
		
		// A missing or empty file part skips the upload; the order is saved either way.
		if(part!=null && part.getSize()>0) {
			User user = userService.readUser(req.getUserId());
			
			DbFile dbFile = new DbFile();
			dbFile.setOriginalFilename(part.getSubmittedFileName());
			dbFile.setRefDescription("Uploaded from App by "+user.getUsername());
			dbFile.setNote(req.getParameter("note"));
	
			// The first save gives the record its dbFileId, which the stored file name needs;
			// after the bytes are written, the record is saved again with its path and size. For
			// id 42 and a submitted name "C:\docs\plan.pdf", the path is "42-plan.pdf".
			fileService.saveFile(user, dbFile, true);
			String path = dbFile.getDbFileId()+"-"+baseName(dbFile.getOriginalFilename());
			dbFile.setPath(path);
			String file = RtobObjectContainer.getInstance().getFilesDir()+"/"+path;
			
			try (InputStream stream = part.getInputStream()) {
				Integer size = FileUtil.inputStream2File(stream, file);
				dbFile.setSize(size);
			}
						
			fileService.saveFile(user, dbFile, false);
			
			workOrderService.linkFile(wo.getWorkOrderId(), dbFile.getDbFileId());
		}
		
		result.put("success", true);
		result.put("work", wo);
		
		req.renderJson(result);
	}

	
	/**
	 * Strips any directory part, separated by slashes or backslashes, from a client-supplied file
	 * name. A name without separators comes back whole, because both lastIndexOf calls give -1 and
	 * substring starts at 0.
	 */
	private static String baseName(String filename) {
		if(filename==null)
			return null;
		int idx = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(idx+1);
	}

	public void deleteAction(WebRequest req) throws SQLException, JTBException, IOException {
		// The order id is the "data" parameter itself and is passed along with the caller's user
		// id.
		Integer workOrderId = req.getParamInt("data");
				
		workOrderService.deleteWork(workOrderId, req.getUserId());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		req.renderJson(result);
	}
}
