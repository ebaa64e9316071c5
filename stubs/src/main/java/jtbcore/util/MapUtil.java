// Stand-in for the maker's framework (jtbcore): reads option maps (key present with a value, boolean reading of a value).
package jtbcore.util;

import java.util.Map;

public class MapUtil {

	/** True when the map holds key with a non-null value. */
	public static boolean hasProperty(Map<String, Object> map, String key) {
		return map != null && map.get(key) != null;
	}

	/** Boolean reading of the value: Boolean as is, numbers non-zero, text "1"/"true"/"yes"/"on"; else false. */
	public static boolean boolValue(Map<String, Object> map, String key) {
		Object v = map == null ? null : map.get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		if (v instanceof Number)
			return ((Number) v).doubleValue() != 0;
		if (v == null)
			return false;
		String s = v.toString().trim().toLowerCase();
		return s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on");
	}
}
