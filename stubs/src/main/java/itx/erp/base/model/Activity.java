// Stand-in for the maker's framework (itx.erp): an activity-log entry (row of base__activity); logged values and diffs are kept as JSON in its `changes` column.
package itx.erp.base.model;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jtbcore.exception.JTBException;
import jtbcore.model.BaseStringMap;
import jtbcore.model.BaseStringMapObject;

public class Activity implements BaseStringMapObject {

	protected static final ObjectMapper JSON = new ObjectMapper();
	/** marks a property path that some object on the way has no getter for */
	protected static final Object SKIP = new Object();

	protected BaseStringMap bsm = new BaseStringMap();
	/** key → logged value, or for a change a map {"old": …, "new": …} */
	protected Map<String, Object> values = new LinkedHashMap<>();

	public void setUserId(Integer p) {
		bsm.setProperty("user_id", p);
	}

	public void setShortDescription(String p) {
		bsm.setProperty("short_description", p);
	}

	public void setCode(String p) {
		bsm.setProperty("code", p);
	}

	public void setRefObject(String p) {
		bsm.setProperty("ref_object", p);
	}

	public void setRefId(Integer p) {
		bsm.setProperty("ref_id", p);
	}

	public void setCustomerId(Integer p) {
		bsm.setProperty("customer_id", p);
	}

	/**
	 * Records a value; with a non-null old value it is recorded as a change from that value.
	 */
	public void addValue(String key, String value, Object oldValue) throws IOException {
		values.put(key, oldValue == null ? value : change(plain(oldValue), value));
		store();
	}

	/** Records the values of the properties of a new object. */
	public void logNew(Object obj, String[] props) throws JTBException, IOException {
		logValues(obj, props);
	}

	/** Records the values of the properties of a deleted object. */
	public void logDelete(Object obj, String[] props) throws JTBException, IOException {
		logValues(obj, props);
	}

	/** Records the properties whose values differ between the old and the new object. */
	public void logChange(Object old, Object neu, String[] props) throws JTBException, IOException {
		for (String p : props) {
			Object o = read(old, p);
			Object n = read(neu, p);
			if (o == SKIP || n == SKIP || Objects.equals(o, n))
				continue;
			values.put(p, change(o, n));
		}
		store();
	}

	protected void logValues(Object obj, String[] props) throws JTBException, IOException {
		for (String p : props) {
			Object v = read(obj, p);
			if (v != SKIP)
				values.put(p, v);
		}
		store();
	}

	protected static Map<String, Object> change(Object o, Object n) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("old", o);
		m.put("new", n);
		return m;
	}

	protected void store() throws IOException {
		bsm.setProperty("changes", JSON.writeValueAsString(values));
	}

	/**
	 * The value at a dotted property path, read by getters; lists along the way give a list of the
	 * values of their elements (widgets.widgetType → the widget types). SKIP when a getter is missing.
	 */
	protected static Object read(Object obj, String path) throws JTBException {
		return read(obj, path.split("\\."), 0, path);
	}

	protected static Object read(Object cur, String[] names, int i, String path) throws JTBException {
		if (cur == null)
			return null;
		if (cur instanceof Collection || cur.getClass().isArray()) {
			List<Object> l = new ArrayList<>();
			Collection<?> c = cur instanceof Collection ? (Collection<?>) cur : arrayList(cur);
			for (Object e : c) {
				Object v = read(e, names, i, path);
				if (v == SKIP)
					return SKIP;
				l.add(v);
			}
			return l;
		}
		if (i == names.length)
			return plain(cur);
		Method m = getter(cur.getClass(), names[i]);
		if (m == null)
			return SKIP;
		try {
			return read(m.invoke(cur), names, i + 1, path);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new JTBException("Cannot read " + path + " of " + cur.getClass().getName(), e);
		}
	}

	protected static List<Object> arrayList(Object array) {
		List<Object> l = new ArrayList<>();
		for (int x = 0; x < Array.getLength(array); x++)
			l.add(Array.get(array, x));
		return l;
	}

	protected static Method getter(Class<?> cls, String name) {
		if (name.isEmpty())
			return null;
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = cls.getMethod(prefix + cap);
				if (m.getReturnType() != void.class)
					return m;
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}

	/** A value as JSON-friendly text, number or boolean. */
	protected static Object plain(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean)
			return v;
		if (v instanceof Date)
			return new SimpleDateFormat(BaseStringMap.DATE_TIME_FORMAT).format((Date) v);
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		return v.toString();
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
		values = new LinkedHashMap<>();
		String c = bsm.getProperty("changes");
		if (c != null && !c.isBlank()) {
			try {
				values = JSON.readValue(c, new TypeReference<LinkedHashMap<String, Object>>() {
				});
			} catch (IOException e) {
				// not a JSON object: logged values start afresh
			}
		}
	}
}
