/*
 * Describes one widget of a form as keyed properties in a map. simple_form_id ties the widget to
 * its form, and parent_widget_id holds the id of another widget. Type, label, a value, a
 * properties string and a sort number are each read and written under one fixed key.
 */
package itx.r2b.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class SimpleFormWidget implements BaseStringMapObject{

	/**
	 * Every accessor goes through this map, so setBaseStringMap swaps the whole widget state in
	 * one step.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getSimpleFormWidgetId() {
		return bsm.getPropertyInt( "simple_form_widget_id" );
	}

	public void setSimpleFormWidgetId(Integer id) {
		bsm.setProperty("simple_form_widget_id", id);
	}

	public Integer getSimpleFormId() {
		return bsm.getPropertyInt( "simple_form_id" );
	}

	public void setSimpleFormId(Integer id) {
		bsm.setProperty("simple_form_id", id);
	}

	public Integer getParentWidgetId() {
		return bsm.getPropertyInt( "parent_widget_id" );
	}

	public void setParentWidgetId(Integer id) {
		bsm.setProperty("parent_widget_id", id);
	}

	public String getWidgetType() {
		return bsm.getProperty("widget_type");
	}

	public void setWidgetType(String p) {
		bsm.setProperty("widget_type", p);
	}

	public String getWidgetLabel() {
		return bsm.getProperty("widget_label");
	}

	public void setWidgetLabel(String p) {
		bsm.setProperty("widget_label", p);
	}

	public String getWidgetValue1() {
		return bsm.getProperty("widget_value1");
	}

	public void setWidgetValue1(String p) {
		bsm.setProperty("widget_value1", p);
	}

	/**
	 * Returns the stored string as is; nothing here parses or checks its content.
	 */
	public String getProperties() {
		return bsm.getProperty("properties");
	}

	public void setProperties(String p) {
		bsm.setProperty("properties", p);
	}

	public Integer getSort() {
		return bsm.getPropertyInt( "sort" );
	}

	public void setSort(Integer p) {
		bsm.setProperty("sort", p);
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
