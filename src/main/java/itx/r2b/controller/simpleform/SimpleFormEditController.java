/*
 * Handles editing of simple forms through SimpleFormService. viewAction returns one form by id,
 * saveAction creates or updates a form and rebuilds its widget list from the request, and
 * deleteAction removes a form and passes along the requesting user's id.
 */
package itx.r2b.controller.simpleform;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.r2b.model.SimpleForm;
import itx.r2b.model.SimpleFormWidget;
import itx.r2b.service.SimpleFormService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtbcore.exception.JTBException;
import jtbcore.model.KeyValueList;

public class SimpleFormEditController extends BaseController {

	protected SimpleFormService simpleFormService;

	public SimpleFormService getSimpleFormService() {
		return simpleFormService;
	}

	public void setSimpleFormService(SimpleFormService simpleFormService) {
		this.simpleFormService = simpleFormService;
	}
	
	public void handleRequest(WebRequest webRequest) throws Exception 
	{
		super.executeAction(webRequest);
	}
	
	public void viewAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
	
		Integer formId = req.getParamInt("id");
		SimpleForm f = simpleFormService.readForm(formId);

		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		r.put("form", f);
		req.renderJson(r);
	
	}

	public void saveAction(WebRequest req) throws SQLException, JTBException, StreamWriteException, DatabindException, IOException {
		
		// A missing id, or one of zero or below, makes saveAction create a new form instead of
		// reading an existing one.
		Integer formId = req.getParamInt("simpleFormId");
		Boolean active = req.getParamBool("active");
		String name = req.getParameter("name");
		List<KeyValueList> kvlWidgets = req.getKvl().getList("widgets");
		
		SimpleForm f = null;
		if(formId!=null && formId>0)
			f = simpleFormService.readForm(formId);
		else 
			f = new SimpleForm();

		f.setActive(active);
		f.setDefaultSelected(req.getParamBool("defaultSelected"));
		f.setName(name);
		
		// Existing widgets are dropped and rebuilt from the request, so the request must send the
		// full widget list. An empty list leaves the form with no widgets.
		f.clearWidgets();
		
		for(KeyValueList lw: kvlWidgets) {
			SimpleFormWidget w = new SimpleFormWidget();
			w.setWidgetType(lw.getValue("type"));
			w.setWidgetLabel(lw.getValue("label"));
			w.setWidgetValue1(lw.getValue("value1"));
			ObjectMapper om = new ObjectMapper();
			// The whole widget entry, including type, label and value1, is stored as JSON in
			// properties as well as in the separate fields.
			String props = om.writeValueAsString(lw.flatList());
			w.setProperties(props);
			f.addWidget(w);
		}

		simpleFormService.save(f);
		
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		// Read after save, so the client gets the id as it stands once the form is saved.
		r.put("simpleFormId", f.getSimpleFormId());
		req.renderJson(r);
		
	}

	public void deleteAction(WebRequest req) throws SQLException, StreamWriteException, DatabindException, IOException {
	
		Integer id = req.getParamInt("simpleFormId");		
		simpleFormService.deleteForm(id, req.getUserId());
		
		Map<String,Object> r = new HashMap<String,Object>();
		r.put("success", true);
		req.renderJson(r);
		
	}


}
