// Stand-in for the maker's framework (itx.erp): a plain Swing window in place of the embedded browser; shows the web URL and opens it in the system browser.
package itx.erp.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import jtbcore.util.AppLogger;
import jtbcore.util.ProcUtil;

public class BrowserApplication {

	/** Called with the window event once the window has been closed. */
	public static Consumer<Object> onhidden;

	public BrowserApplication() {
	}

	/**
	 * Opens the window and blocks until it is closed, then calls onhidden.
	 * Without a display there is no window: the URL is logged and the call blocks for good (the server keeps serving).
	 */
	public void start() {
		String url = System.getProperty("erp.weburl", "http://localhost:8080/");
		CountDownLatch closed = new CountDownLatch(1);
		Object[] event = new Object[1];

		if (GraphicsEnvironment.isHeadless()) {
			AppLogger.log("No display for the window; open " + url + " in a browser");
		} else {
			SwingUtilities.invokeLater(() -> {
				JFrame frame = new JFrame("r2b");
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				JPanel panel = new JPanel(new BorderLayout(10, 10));
				panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
				panel.add(new JLabel(url), BorderLayout.CENTER);
				JButton open = new JButton("Open in browser");
				open.addActionListener(e -> {
					try {
						ProcUtil.openUrlInBrowser(url);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(frame, "Could not open the browser: " + ex.getMessage());
					}
				});
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				buttons.add(open);
				panel.add(buttons, BorderLayout.SOUTH);
				frame.setContentPane(panel);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						event[0] = e;
						closed.countDown();
					}
				});
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
		}

		try {
			closed.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		if (onhidden != null)
			onhidden.accept(event[0]);
	}
}
