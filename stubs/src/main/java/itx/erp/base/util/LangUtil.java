// Stand-in for the maker's framework (itx.erp): translations from every class-path lang/messages.properties (UTF-8); unknown keys come back as themselves.
package itx.erp.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LangUtil {

	private static LangUtil instance;

	protected Map<String, String> texts = new HashMap<>();

	/** Reads every lang/messages.properties on the class path; a key found in an earlier file wins, as with plain resource lookup. */
	protected LangUtil() throws IOException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = LangUtil.class.getClassLoader();
		Enumeration<URL> urls = cl.getResources("lang/messages.properties");
		while (urls.hasMoreElements()) {
			Properties p = new Properties();
			try (InputStream is = urls.nextElement().openStream(); Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				p.load(r);
			}
			for (String key : p.stringPropertyNames())
				texts.putIfAbsent(key, p.getProperty(key));
		}
	}

	public static synchronized LangUtil getInstance() throws IOException {
		if (instance == null)
			instance = new LangUtil();
		return instance;
	}

	/** The translation of key, or key itself when there is none. */
	public String t(String key) {
		return texts.getOrDefault(key, key);
	}
}
