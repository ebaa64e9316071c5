// Stand-in for the maker's framework (jtbcore): a row of named values kept as text, converted on read.
package jtbcore.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jtbcore.util.DateUtil;

public class BaseStringMap {

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@JsonValue
	private final Map<String, String> values = new LinkedHashMap<>();

	public String getProperty(String key) {
		return values.get(key);
	}

	public boolean hasProperty(String key) {
		return values.containsKey(key);
	}

	public Set<String> keys() {
		return values.keySet();
	}

	public Integer getPropertyInt(String key) {
		String v = values.get(key);
		if (v == null || v.isBlank())
			return null;
		try {
			return Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			Double d = getPropertyDouble(key);
			return d == null ? null : d.intValue();
		}
	}

	public Double getPropertyDouble(String key) {
		String v = values.get(key);
		if (v == null || v.isBlank())
			return null;
		try {
			return Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Boolean getPropertyBool(String key) {
		String v = values.get(key);
		if (v == null)
			return null;
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	public Date getPropertyDateTime(String key) {
		return DateUtil.string2date(values.get(key));
	}

	public void setProperty(String key, Object value) {
		String v;
		if (value == null)
			v = null;
		else if (value instanceof Date)
			v = new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) value);
		else if (value instanceof Boolean)
			v = ((Boolean) value) ? "1" : "0";
		else
			v = value.toString();
		values.put(key, v);
	}

	/**
	 * The current row of a result set, every column under its lower-case label.
	 */
	public static BaseStringMap fromRow(ResultSet rs) throws SQLException {
		BaseStringMap bsm = new BaseStringMap();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i).toLowerCase();
			int type = md.getColumnType(i);
			if (type == Types.BOOLEAN || type == Types.BIT) {
				boolean b = rs.getBoolean(i);
				bsm.setProperty(label, rs.wasNull() ? null : b);
			} else if (type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE) {
				bsm.setProperty(label, rs.getTimestamp(i));
			} else {
				bsm.setProperty(label, rs.getString(i));
			}
		}
		return bsm;
	}
}
