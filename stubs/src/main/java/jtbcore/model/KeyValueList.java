// Stand-in for the maker's framework (jtbcore): posted values as a tree of maps, lists and texts.
package jtbcore.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jtbcore.util.DateUtil;
import jtbcore.util.NumberUtil;

public class KeyValueList {

	protected final Map<String, Object> map;

	public KeyValueList(Map<String, Object> map) {
		this.map = map == null ? new LinkedHashMap<>() : map;
	}

	@SuppressWarnings("unchecked")
	public static KeyValueList fromJson(String json) throws JsonMappingException, JsonProcessingException {
		if (json == null || json.isBlank())
			return new KeyValueList(null);
		return new KeyValueList(new ObjectMapper().readValue(json, LinkedHashMap.class));
	}

	public boolean hasValue(String key) {
		return map.get(key) != null;
	}

	public String getValue(String key) {
		Object v = map.get(key);
		if (v == null || v instanceof Map || v instanceof List)
			return null;
		return v.toString();
	}

	public String getValueTrim(String key) {
		String v = getValue(key);
		return v == null ? null : v.trim();
	}

	public Integer getValueInt(String key) {
		return NumberUtil.tryParseInt(getValue(key));
	}

	public Double getValueDouble(String key) {
		String v = getValueTrim(key);
		if (v == null)
			return null;
		try {
			return Double.valueOf(v.replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A date (yyyy-MM-dd) or date-time (yyyy-MM-dd HH:mm[:ss], also with a 'T' between); null when absent or unreadable.
	 */
	public Date getValueDate(String key) {
		String v = getValueTrim(key);
		return v == null ? null : DateUtil.string2date(v.replace('T', ' '));
	}

	@SuppressWarnings("unchecked")
	public KeyValueList getObject(String key) {
		Object v = map.get(key);
		if (v instanceof Map)
			return new KeyValueList((Map<String, Object>) v);
		return new KeyValueList(null);
	}

	/**
	 * The entries of a list (or of a map with numbered keys, as bracket names give); empty when absent.
	 */
	@SuppressWarnings("unchecked")
	public List<KeyValueList> getList(String key) {
		List<KeyValueList> r = new ArrayList<>();
		Object v = map.get(key);
		Iterable<Object> items = null;
		if (v instanceof List)
			items = (List<Object>) v;
		else if (v instanceof Map)
			items = ((Map<String, Object>) v).values();
		if (items != null) {
			for (Object o : items) {
				if (o instanceof Map)
					r.add(new KeyValueList((Map<String, Object>) o));
			}
		}
		return r;
	}

	/**
	 * Every leaf value under its path, nested keys joined with dots.
	 */
	public Map<String, Object> flatList() {
		Map<String, Object> r = new LinkedHashMap<>();
		flatten("", map, r);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static void flatten(String prefix, Object v, Map<String, Object> out) {
		if (v instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				flatten(prefix + e.getKey() + ".", e.getValue(), out);
		} else if (v instanceof List) {
			List<Object> l = (List<Object>) v;
			for (int i = 0; i < l.size(); i++)
				flatten(prefix + i + ".", l.get(i), out);
		} else {
			out.put(prefix.substring(0, Math.max(0, prefix.length() - 1)), v);
		}
	}
}
