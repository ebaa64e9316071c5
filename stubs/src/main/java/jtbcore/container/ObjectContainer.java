// Stand-in for the maker's framework (jtbcore): the bean container. Reads bean files
// (<beans><property name value/><bean name class route autostart><property name ref|value/></bean></beans>),
// creates each bean on first use and injects its properties through setters (or non-private fields).
package jtbcore.container;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jtbcore.exception.ContainerException;

public class ObjectContainer {

	protected static ObjectContainer instance;

	protected final Map<String, Element> definitions = new LinkedHashMap<>();
	protected final Map<String, Object> beans = new ConcurrentHashMap<>();
	protected final Map<String, String> properties = new ConcurrentHashMap<>();

	public ObjectContainer() {
		beans.put("objectContainer", this);
	}

	public void parseXml(InputStream is) throws Exception {
		if (is == null)
			throw new ContainerException("Bean file not found");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) nl.item(i);
			if ("property".equals(e.getTagName()))
				properties.put(e.getAttribute("name"), e.getAttribute("value"));
			else if ("bean".equals(e.getTagName())) {
				definitions.put(e.getAttribute("name"), e);
				beans.remove(e.getAttribute("name"));
			}
		}
	}

	/**
	 * Calls the autostart method of each bean that names one, in file order.
	 */
	public void doAutostart() throws ContainerException {
		for (Element e : definitions.values()) {
			String m = e.getAttribute("autostart");
			if (m.isEmpty())
				continue;
			Object bean = getBean(e.getAttribute("name"));
			try {
				bean.getClass().getMethod(m).invoke(bean);
			} catch (Exception ex) {
				throw new ContainerException("Autostart of " + e.getAttribute("name") + " failed", ex);
			}
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Object getBean(String name) throws ContainerException {
		Object bean = beans.get(name);
		if (bean != null)
			return bean;
		synchronized (this) {
			bean = beans.get(name);
			if (bean != null)
				return bean;
			Element def = definitions.get(name);
			if (def == null)
				throw new ContainerException("Unknown bean: " + name);
			try {
				bean = Class.forName(def.getAttribute("class")).getDeclaredConstructor().newInstance();
				// registered before its properties are set, so beans may refer to each other
				beans.put(name, bean);
				NodeList pl = def.getElementsByTagName("property");
				for (int i = 0; i < pl.getLength(); i++) {
					Element p = (Element) pl.item(i);
					Object value = p.hasAttribute("ref") ? getBean(p.getAttribute("ref")) : p.getAttribute("value");
					inject(bean, p.getAttribute("name"), value);
				}
			} catch (ContainerException ex) {
				beans.remove(name);
				throw ex;
			} catch (Exception ex) {
				beans.remove(name);
				throw new ContainerException("Cannot create bean " + name + ": " + ex, ex);
			}
			return bean;
		}
	}

	/**
	 * The controller bean whose route attribute equals the route, or null.
	 */
	public Object getRouteBean(String route) throws ContainerException {
		for (Element e : definitions.values()) {
			if (route.equals(e.getAttribute("route")))
				return getBean(e.getAttribute("name"));
		}
		return null;
	}

	protected void inject(Object bean, String prop, Object value) throws Exception {
		String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Object v = convert(value, m.getParameterTypes()[0]);
				if (v != NO_MATCH) {
					m.invoke(bean, v);
					return;
				}
			}
		}
		for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(prop);
				Object v = convert(value, f.getType());
				if (v != NO_MATCH) {
					f.setAccessible(true);
					f.set(bean, v);
					return;
				}
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new ContainerException("No property " + prop + " on " + bean.getClass().getName());
	}

	private static final Object NO_MATCH = new Object();

	/** The value in the given type: a bean as it is, a text converted to a number or boolean. */
	protected static Object convert(Object value, Class<?> type) {
		if (type.isInstance(value))
			return value;
		if (!(value instanceof String))
			return NO_MATCH;
		String s = ((String) value).trim();
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(s);
		if (type == long.class || type == Long.class)
			return Long.valueOf(s);
		if (type == double.class || type == Double.class)
			return Double.valueOf(s);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s) || "1".equals(s);
		return NO_MATCH;
	}
}
