package itx.r2b;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import itx.erp.gui.BrowserApplication;

/**
 * The window itself needs a display (see the manual run under Xvfb); what StartRtob hands it can be checked without one:
 * closing the window stops the server.
 */
class DesktopWindowTest {

	@Test
	void closingTheBrowserWindowStopsTheServer() throws Exception {
		StartRtob app = new StartRtob();
		// Loopback with port 0 takes any free port, so nothing fixed has to be open.
		app.server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		app.server.start();
		// Cleared so the wait below sees the callback startBrowser sets, not one from an earlier
		// run.
		BrowserApplication.onhidden = null;
		Thread window = new Thread(app::startBrowser, "window");
		// A daemon, so a window thread that never returns cannot keep the JVM alive.
		window.setDaemon(true);
		window.start();
		// Waits up to 500 × 10 ms = 5 s for the callback.
		for (int i = 0; i < 500 && BrowserApplication.onhidden == null; i++)
			Thread.sleep(10);
		assertNotNull(BrowserApplication.onhidden);
		BrowserApplication.onhidden.accept(null);
		assertTrue(app.server.isStopped());
	}
}
