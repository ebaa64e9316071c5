/*
 * Holds one filled-in widget on a work order as keyed properties in a map. It links the widget to
 * its work order and to the form and form widget it came from. Type, label, a value, a properties
 * string, a report status and a sort number each use one fixed key. Unlike WorkHour,
 * getReportStatus here applies no default and returns null when nothing is stored.
 */
package itx.r2b.model;

import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class WorkWidget implements BaseStringMapObject{

	/**
	 * Every accessor reads and writes this map, so setBaseStringMap replaces the widget's whole
	 * state at once.
	 */
	protected BaseStringMap bsm = new BaseStringMap();

	public Integer getWorkWidgetId() {
		return bsm.getPropertyInt( "work_widget_id" );
	}

	public void setWorkWidgetId(Integer p) {
		bsm.setProperty("work_widget_id", p);
	}

	public Integer getWorkOrderId() {
		return bsm.getPropertyInt( "work_order_id" );
	}

	public void setWorkOrderId(Integer p) {
		bsm.setProperty("work_order_id", p);
	}

	public Integer getSimpleFormId() {
		return bsm.getPropertyInt( "simple_form_id" );
	}

	public void setSimpleFormId(Integer p) {
		bsm.setProperty("simple_form_id", p);
	}

	public Integer getSimpleFormWidgetId() {
		return bsm.getPropertyInt( "simple_form_widget_id" );
	}

	public void setSimpleFormWidgetId(Integer p) {
		bsm.setProperty("simple_form_widget_id", p);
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
	 * Returns the raw stored string, with no parsing or checking.
	 */
	public String getProperties() {
		return bsm.getProperty("properties");
	}

	public void setProperties(String p) {
		bsm.setProperty("properties", p);
	}

	/**
	 * Returns exactly what is stored, so a missing value comes back as null rather than "open".
	 */
	public String getReportStatus() {
		return bsm.getProperty("report_status");
	}

	public void setReportStatus(String p) {
		bsm.setProperty("report_status", p);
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
