/*
 * Launches the program. main runs startup hooks, sets the desktop-mode property, starts an
 * embedded Jetty server and optionally the relay. It then either opens the browser window or
 * blocks until the server stops. The server splits requests between a /ws context for the update
 * websocket and a root context that sends everything else to RouterController. The relay handler
 * is static state shared across calls, and it is only touched inside the synchronized startRelay
 * and stopRelay.
 */
package itx.r2b;

import itx.erp.ErpObjectContainer;
import itx.erp.controller.RouterController;
import itx.erp.gui.BrowserApplication;
import itx.erp.helper.ErpConfig;
import itx.r2b.controller.websocket.UpdateListenerWebsocket;
import itx.r2b.hooks.BootstrapRtob;
import itx.r2b.relay.RelayHandler;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.Servlet;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.net.InetSocketAddress;

import javax.swing.JOptionPane;

import jtbcore.util.AppLogger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

public class StartRtob {

	protected Server server;

	protected RtobObjectContainer oc;
	
	public static RelayHandler relayHandler = null;
	
	/**
	 * The container must be obtained first, since the port, bind address and multipart temp
	 * directory all come from it.
	 */
	public void startServer() throws Exception {

		oc = RtobObjectContainer.getInstance();

		ErpConfig appConfig = oc.getAppConfig();
		
		Integer serverPort = appConfig.getServerPort();
		
		// Local-only mode binds to loopback; otherwise the server listens on every interface.
		String bindAddress = appConfig.isLocalOnly()? "localhost" : "0.0.0.0";
		
		// The advertised URL always uses localhost, even when the server is bound to all
		// interfaces.
		System.setProperty("erp.weburl", "http://localhost:" + serverPort + "/");
		

		
		AppLogger.log("Binding @ " + bindAddress + ":" + serverPort);
		server = new Server(new InetSocketAddress(bindAddress, serverPort));


	    Servlet websocketServlet = new JettyWebSocketServlet() {
            @Override
            protected void configure(JettyWebSocketServletFactory factory) {
                // Combined with the /ws context path, upgrades arrive at /ws/updatelistener.do,
                // and each connection gets a new UpdateListenerWebsocket.
                factory.addMapping("/updatelistener.do", (req, res) -> new UpdateListenerWebsocket());
            }
        };
       
      ServletContextHandler sch_websockets = new ServletContextHandler();
      sch_websockets.setContextPath("/ws");
      sch_websockets.addServlet(new ServletHolder(websocketServlet), "/");
      
      // This installs the websocket server container on the context, which the websocket servlet
      // needs when it initialises.
      JettyWebSocketServletContainerInitializer.configure(sch_websockets, null);
		

	
		// Create a ServletHandler with the required mapping information.
		ServletHandler handlerDefault = new ServletHandler();
		ServletHolder sh = handlerDefault.addServletWithMapping (RouterController.class.getName(), "/*");
		
		// Add the multipart config element for the upload directory.
		sh.getRegistration().setMultipartConfig(new MultipartConfigElement(oc.getTempDir()));
		
		ServletContextHandler sch = new ServletContextHandler();
		sch.setContextPath("/");
		sch.setHandler(handlerDefault);

		// The collection routes each request by its context path, so /ws requests reach the
		// websocket context and all other requests fall to the root context.
		ContextHandlerCollection handlers = new ContextHandlerCollection();        
		handlers.addHandler(sch_websockets);
		handlers.addHandler(sch);
		
		server.setHandler(handlers);
		
		// start returns once the server is running; main decides whether to block on it.
		server.start();
	}

	public void startBrowser() {
		
		// Hiding the browser window stops the server, which ends the join in main if one is
		// waiting.
		BrowserApplication.onhidden = (evt)->{
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};	

		BrowserApplication app = new BrowserApplication();
		app.start();
	}

 

	
	public synchronized static void startRelay() {
		
		// Hosted installations never run a relay.
		if(ErpObjectContainer.HOSTED) return;
		
		if(relayHandler==null) {
			AppLogger.log("Starting relay..");
			relayHandler = new RelayHandler();
		}
		// An existing handler is reused, so a second call restarts the same object instead of
		// creating another.
		relayHandler.start();
	}	
	
	public synchronized static void stopRelay() {
		if(relayHandler != null) {
			AppLogger.log("Stopping relay..");
			relayHandler.stop();
			// Clearing the field makes the next startRelay build a fresh handler.
			relayHandler = null;
		}
	}	
	
	public static void main(String[] args) {
		try{
			
			BootstrapRtob.startupHooks();
			
			RtobObjectContainer oc = RtobObjectContainer.getInstance();
			// Service mode forces desktop mode off. Otherwise the property is set to 1 unless the
			// ini key main/desktopMode is "0", in which case it is left untouched.
			if(ErpConfig.runsAsWinService()) {
				System.setProperty("jtoolbox.desktopMode", "0");
			}
			else if(!"0".equals(oc.getAppConfig().getIniParser().get("main", "desktopMode"))) {
				System.setProperty("jtoolbox.desktopMode", "1");
			}

			StartRtob app = new StartRtob();
			app.startServer();
			
			// The relay starts only when the stored r2b_active setting equals 1.
			if(oc.getRtobConf().isActive()) {
				startRelay();
			}

			if(oc.getAppConfig().startBrowser()) {
				app.startBrowser();
			}
			else {
				// Without a display there is no splash, and asking for it throws HeadlessException.
				if(!GraphicsEnvironment.isHeadless() && SplashScreen.getSplashScreen() != null) {
					SplashScreen.getSplashScreen().close();
				}

				// join blocks until the server stops.
				app.server.join();
			}
			System.exit(0);
		}
		catch(Exception ex) {
			// The loop walks to the deepest cause, so a RuntimeException wrapping a bean parse
			// error shows the parse error's own message.
			Throwable root = ex;
			while(root.getCause() != null) {
				root = root.getCause();
			}
			JOptionPane.showMessageDialog(null, "Error: " + root.getMessage());

			ex.printStackTrace();
			// A failed start ends the process with status 1.
			System.exit(1);
		}
	}

}
