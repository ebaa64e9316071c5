/*
 * Describes a form as keyed properties in a map, plus an ordered list of SimpleFormWidget entries
 * held outside that map. The constructor stores type "master", so a new form has a type before any
 * setter runs. Because the widget list is a separate field, replacing the map with
 * setBaseStringMap leaves the widgets untouched, and the reverse is also true.
 */
package itx.r2b.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class SimpleForm implements BaseStringMapObject{

	protected BaseStringMap bsm = new BaseStringMap();

	protected List<SimpleFormWidget> widgets = new ArrayList<SimpleFormWidget>();
	
	public SimpleForm() {
		this.setType("master");
	}

	/**
	 * Returns the live list, so changes the caller makes to it change this form's widgets.
	 */
	public List<SimpleFormWidget> getWidgets() {
		return widgets;
	}

	/**
	 * Keeps the given list itself. Later addWidget calls append to that same list, and a null list
	 * makes addWidget throw NullPointerException.
	 */
	public void setWidgets(List<SimpleFormWidget> widgets) {
		this.widgets = widgets;
	}

	/**
	 * Assigns a new empty list instead of clearing the old one. A list the caller obtained earlier
	 * from getWidgets still holds its entries.
	 */
	public void clearWidgets() {
		this.widgets = new ArrayList<SimpleFormWidget>();
	}

	public void addWidget(SimpleFormWidget w) {
		this.widgets.add(w);
	}
	
	public Integer getSimpleFormId() {
		return bsm.getPropertyInt( "simple_form_id" );
	}

	public void setSimpleFormId(Integer id) {
		bsm.setProperty("simple_form_id", id);
	}

	public String getName() {
		return bsm.getProperty("name");
	}

	public void setName(String p) {
		bsm.setProperty("name", p);
	}

	public String getType() {
		return bsm.getProperty("type");
	}

	public void setType(String p) {
		bsm.setProperty("type", p);
	}

	public Integer getSort() {
		return bsm.getPropertyInt( "sort" );
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
	}

	/**
	 * Reads the same "active" key as getActive, so the two methods always agree.
	 */
	public Boolean isActive() {
		return bsm.getPropertyBool( "active" );
	}

	public Boolean getActive() {
		return bsm.getPropertyBool( "active" );
	}

	public void setActive(Boolean p) {
		bsm.setProperty("active", p);
	}

	/**
	 * Reads the same "default_selected" key as getDefaultSelected.
	 */
	public Boolean isDefaultSelected() {
		return bsm.getPropertyBool( "default_selected" );
	}

	public Boolean getDefaultSelected() {
		return bsm.getPropertyBool( "default_selected" );
	}

	public void setDefaultSelected(Boolean p) {
		bsm.setProperty("default_selected", p);
	}

	public Date getEdited() {
		return bsm.getPropertyDateTime("edited");
	}

	public void setEdited(Date n) {
		bsm.setProperty("edited", n);
	}

	public Date getCreated() {
		return bsm.getPropertyDateTime("created");
	}

	public void setCreated(Date n) {
		bsm.setProperty("created", n);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
}
