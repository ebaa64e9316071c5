// Stand-in for the maker's framework (jtbcore): the tables and columns of a model file (<model><table name id><column name type default/>).
package jtbcore.db.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatabaseModel {

	public static class Table {
		public String name;
		/** auto-increment primary key column, or null */
		public String idColumn;
		/** column name → type clause (type and default) */
		public Map<String, String> columns = new LinkedHashMap<>();
	}

	protected final List<Table> tables = new ArrayList<>();

	public List<Table> getTables() {
		return tables;
	}

	public void loadModel(InputStream is) throws Exception {
		if (is == null)
			throw new IllegalArgumentException("Database model not found");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		NodeList tl = doc.getElementsByTagName("table");
		for (int i = 0; i < tl.getLength(); i++) {
			Element te = (Element) tl.item(i);
			Table t = new Table();
			t.name = te.getAttribute("name").toLowerCase();
			t.idColumn = te.hasAttribute("id") ? te.getAttribute("id").toLowerCase() : null;
			NodeList cl = te.getElementsByTagName("column");
			for (int j = 0; j < cl.getLength(); j++) {
				Element ce = (Element) cl.item(j);
				String def = ce.getAttribute("type");
				if (ce.hasAttribute("default"))
					def += " default " + ce.getAttribute("default");
				t.columns.put(ce.getAttribute("name").toLowerCase(), def);
			}
			tables.add(t);
		}
	}
}
