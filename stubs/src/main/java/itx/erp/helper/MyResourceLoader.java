// Stand-in for the maker's framework (itx.erp): loads a resource from the class path.
package itx.erp.helper;

import java.io.InputStream;

public class MyResourceLoader {

	public MyResourceLoader() {
	}

	/** The class-path resource at path ("/a/b.xml" or "a/b.xml"); null when it is not there. */
	public InputStream getResource(String path) {
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream is = cl == null ? null : cl.getResourceAsStream(name);
		return is != null ? is : MyResourceLoader.class.getClassLoader().getResourceAsStream(name);
	}
}
