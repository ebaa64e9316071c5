// Stand-in for the maker's framework (jtbcore): opens a URL or local file in the desktop's browser / default program.
package jtbcore.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class ProcUtil {

	/** Opens url (an http(s)/file URL or a local file path) with java.awt.Desktop when it can, else (or when that fails) with xdg-open (open on macOS). */
	public static void openUrlInBrowser(String url) throws IOException {
		File file = new File(url);
		boolean isFile = !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") || file.exists();
		if (Desktop.isDesktopSupported()) {
			Desktop d = Desktop.getDesktop();
			try {
				if (isFile && d.isSupported(Desktop.Action.OPEN)) {
					d.open(file);
					return;
				}
				if (d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(isFile ? file.toURI() : URI.create(url));
					return;
				}
			} catch (IOException | UnsupportedOperationException e) {
				// fall back to the system's opener below
			}
		}
		String os = System.getProperty("os.name", "").toLowerCase();
		String cmd = os.contains("mac") ? "open" : "xdg-open";
		new ProcessBuilder(cmd, isFile ? file.getAbsolutePath() : url).inheritIO().start();
	}
}
