// Stand-in for the maker's framework (itx.core.web): wraps one HTTP request and its response for the controllers:
// typed parameters, the posted values as a tree, the web session (jtbauth) and JSON output.
package itx.core.web;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import jtbcore.model.KeyValueList;
import jtbcore.util.NumberUtil;

public class WebRequest {

	private static final ObjectMapper JSON = new ObjectMapper();
	static {
		JSON.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		JSON.setTimeZone(TimeZone.getDefault());
		JSON.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}

	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final boolean multipart;
	protected String action;
	protected WebSession webSession;
	protected boolean sessionRead;
	protected KeyValueList kvl;

	public WebRequest(HttpServletRequest request, HttpServletResponse response) {
		String ct = request.getContentType();
		this.multipart = ct != null && ct.toLowerCase().startsWith("multipart/form-data");
		if (request.getCharacterEncoding() == null) {
			try {
				request.setCharacterEncoding("UTF-8");
			} catch (IOException e) {
				// keep the container's default
			}
		}
		if (multipart) {
			// Reading the parts makes the form fields of a multipart post visible to getParameter.
			try {
				request.getParts();
			} catch (Exception e) {
				// not a readable multipart body: the fields are just missing
			}
		}
		// getPart on a request that is not multipart answers null instead of failing.
		this.request = new HttpServletRequestWrapper(request) {
			@Override
			public Part getPart(String name) throws IOException, ServletException {
				return multipart ? super.getPart(name) : null;
			}
		};
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	// ---- parameters

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	/**
	 * True when the parameter is present with a non-blank value.
	 */
	public boolean hasParameter(String name) {
		String v = request.getParameter(name);
		return v != null && !v.trim().isEmpty();
	}

	protected String trimmed(String name) {
		String v = request.getParameter(name);
		if (v == null)
			return null;
		v = v.trim();
		return v.isEmpty() ? null : v;
	}

	public Integer getParamInt(String name) {
		return NumberUtil.tryParseInt(trimmed(name));
	}

	public Integer getParamInt(String name, Integer def) {
		Integer v = getParamInt(name);
		return v == null ? def : v;
	}

	/**
	 * The number after the last '-', e.g. "user-7" gives 7; a plain number is read as it is.
	 */
	public Integer getParamIntStripPrefix(String name) {
		String v = trimmed(name);
		if (v == null)
			return null;
		return NumberUtil.tryParseInt(v.substring(v.lastIndexOf('-') + 1));
	}

	public Double getParamDouble(String name) {
		String v = trimmed(name);
		if (v == null)
			return null;
		if (v.indexOf('.') < 0)
			v = v.replace(',', '.');
		try {
			return Double.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean getParamBool(String name) {
		String v = trimmed(name);
		if (v == null)
			return false;
		v = v.toLowerCase();
		return v.equals("1") || v.equals("true") || v.equals("on") || v.equals("yes");
	}

	/**
	 * A date given as yyyy-MM-dd (a time after it is ignored) or dd-MM-yyyy; null when absent or invalid.
	 */
	public Date getParamDate(String name) {
		String v = trimmed(name);
		if (v == null)
			return null;
		if (v.matches("\\d{4}-\\d{1,2}-\\d{1,2}([ T].*)?"))
			return parseDate(v.split("[ T]")[0], "yyyy-MM-dd");
		return parseDate(v, "dd-MM-yyyy");
	}

	/**
	 * A date and time as yyyy-MM-dd HH:mm[:ss] (or with a 'T' between); null otherwise.
	 */
	public Date getParamDateTime(String name) {
		String v = trimmed(name);
		if (v == null)
			return null;
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm" };
		for (String f : formats) {
			Date d = parseDate(v, f);
			if (d != null)
				return d;
		}
		return null;
	}

	// the whole text must match the format
	private static Date parseDate(String v, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = sdf.parse(v, pos);
		return d != null && pos.getIndex() == v.length() ? d : null;
	}

	/**
	 * All parameters as a tree: bracket names nest (widgets[0][type], data[customerId], ids[]), numbered keys
	 * become lists, and a value holding JSON object or array text is read as that tree.
	 */
	public KeyValueList getKvl() {
		if (kvl == null) {
			Map<String, Object> root = new LinkedHashMap<>();
			for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
				List<String> path = splitName(e.getKey());
				String[] values = e.getValue();
				if (values == null || values.length == 0)
					continue;
				boolean append = path.get(path.size() - 1).isEmpty();
				if (values.length == 1 || append) {
					for (String v : values)
						insert(root, path, jsonOrText(v));
				} else {
					List<Object> l = new ArrayList<>();
					for (String v : values)
						l.add(jsonOrText(v));
					insert(root, path, l);
				}
			}
			kvl = new KeyValueList(castMap(normalize(root)));
		}
		return kvl;
	}

	// "a[b][0][]" → [a, b, 0, ""]; a name with unbalanced brackets stays whole
	private static List<String> splitName(String name) {
		List<String> path = new ArrayList<>();
		int open = name.indexOf('[');
		if (open <= 0 || !name.endsWith("]")) {
			path.add(name);
			return path;
		}
		path.add(name.substring(0, open));
		int i = open;
		while (i < name.length()) {
			int close = name.indexOf(']', i);
			if (name.charAt(i) != '[' || close < 0) {
				path.clear();
				path.add(name);
				return path;
			}
			path.add(name.substring(i + 1, close));
			i = close + 1;
		}
		return path;
	}

	@SuppressWarnings("unchecked")
	private static void insert(Map<String, Object> root, List<String> path, Object value) {
		Map<String, Object> m = root;
		for (int i = 0; i < path.size(); i++) {
			String key = path.get(i);
			if (key.isEmpty())
				key = String.valueOf(m.size());
			if (i == path.size() - 1) {
				m.put(key, value);
			} else {
				Object child = m.get(key);
				if (!(child instanceof Map)) {
					child = new LinkedHashMap<String, Object>();
					m.put(key, child);
				}
				m = (Map<String, Object>) child;
			}
		}
	}

	private static Object jsonOrText(String v) {
		if (v == null)
			return null;
		String t = v.trim();
		if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) {
			try {
				return JSON.readValue(t, Object.class);
			} catch (IOException e) {
				// plain text after all
			}
		}
		return v;
	}

	// Maps whose keys are all numbers become lists in key order; other leaves become texts.
	@SuppressWarnings("unchecked")
	private static Object normalize(Object o) {
		if (o instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) o;
			boolean numbered = !m.isEmpty();
			Map<String, Object> r = new LinkedHashMap<>();
			TreeMap<Integer, Object> byIndex = new TreeMap<>();
			for (Map.Entry<?, ?> e : m.entrySet()) {
				String k = String.valueOf(e.getKey());
				Object v = normalize(e.getValue());
				r.put(k, v);
				Integer idx = k.matches("\\d{1,9}") ? Integer.valueOf(k) : null;
				if (idx == null)
					numbered = false;
				else
					byIndex.put(idx, v);
			}
			return numbered ? new ArrayList<>(byIndex.values()) : r;
		}
		if (o instanceof List) {
			List<Object> r = new ArrayList<>();
			for (Object v : (List<Object>) o)
				r.add(normalize(v));
			return r;
		}
		return o == null ? null : o.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	// ---- session and client

	/**
	 * The web session named by the jtbauth parameter or cookie (read once), or the one set by setWebSession;
	 * null when there is none or it is not valid.
	 */
	public WebSession getWebSession() {
		if (!sessionRead) {
			sessionRead = true;
			String code = getParameter("jtbauth");
			if ((code == null || code.isEmpty()) && request.getCookies() != null) {
				for (Cookie c : request.getCookies()) {
					if ("jtbauth".equals(c.getName()))
						code = c.getValue();
				}
			}
			if (code != null && !code.isEmpty()) {
				try {
					webSession = ErpObjectContainer.getInstance().getWebSessionService().readSession(code);
				} catch (Exception e) {
					throw new IllegalStateException("Reading the web session failed: " + e.getMessage(), e);
				}
			}
		}
		return webSession;
	}

	public void setWebSession(WebSession webSession) {
		this.webSession = webSession;
		this.sessionRead = true;
	}

	public Integer getUserId() {
		WebSession s = getWebSession();
		return s == null ? null : s.getUserId();
	}

	public String getRemoteIp() {
		String fwd = request.getHeader("X-Forwarded-For");
		if (fwd != null && !fwd.trim().isEmpty())
			return fwd.split(",")[0].trim();
		return request.getRemoteAddr();
	}

	/**
	 * True in desktop mode for a request straight from this machine (the desktop user's own browser).
	 */
	public boolean isEmbeddedRequest() {
		if (!"1".equals(System.getProperty("jtoolbox.desktopMode")))
			return false;
		if (request.getHeader("X-Forwarded-For") != null)
			return false;
		try {
			return InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	// ---- output

	public void renderJson(Object o) throws StreamWriteException, DatabindException, IOException {
		byte[] body = JSON.writeValueAsBytes(o);
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.getOutputStream().write(body);
	}

	public void renderJsonErrorMessage(String message) throws IOException {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("error", true);
		r.put("message", message);
		renderJson(r);
	}
}
