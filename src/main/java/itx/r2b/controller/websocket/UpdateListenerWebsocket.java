package itx.r2b.controller.websocket;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketConnectionListener;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * 
 * Update listener for work orders. 
 *
 */
public class UpdateListenerWebsocket implements WebSocketListener, WebsocketClient, WebSocketConnectionListener {
	
	/** user id */
	protected Integer userId=null;
	protected boolean isAuthenticated=false;
	protected Session session = null;

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.websocket.api.WebSocketConnectionListener#onWebSocketConnect(org.eclipse.jetty.websocket.api.Session)
	 */
	@Override
	public void onWebSocketConnect(Session session) {
		// Registered before the session is stored, so a broadcast can reach this client while
		// session is still null; sendMessage skips it in that case.
		WebsocketClientHolder.addClient(this);
		this.session = session;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.websocket.api.WebSocketConnectionListener#onWebSocketClose(int, java.lang.String)
	 */
	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		// Removal must happen on close, or the static holder keeps this listener reachable for the
		// life of the process.
		WebsocketClientHolder.removeClient(this);
		this.session = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.websocket.api.WebSocketListener#onWebSocketError(java.lang.Throwable)
	 */
	@Override
	public void onWebSocketError(Throwable cause) {
		// Closing only an open session avoids a second close; the session is then dropped so later
		// sends become no-ops.
		if(this.session!=null && this.session.isOpen()) {
			try {
				this.session.close();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		this.session = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.websocket.api.WebSocketListener#onWebSocketText(java.lang.String)
	 */
	@Override
	public void onWebSocketText(String message) {
		if(this.session!=null && this.session.isOpen()) {
			if(message!=null) {
				// Only messages of the form "jtbauth:<code>" are acted on; the 8-character prefix
				// is cut off and the rest is looked up as a web session code.
				if(message.startsWith("jtbauth:")) {
					String jtbauth_code = message.substring(8);
					try {
						WebSession s = ErpObjectContainer.getInstance().getWebSessionService().readSession(jtbauth_code);
						// An unknown code leaves the client unauthenticated; an earlier successful
						// login is never revoked by a later bad code.
						if(s!=null) {
							this.userId = s.getUserId();
							this.isAuthenticated = true;
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see itx.r2b.controller.websocket.WebsocketClient#isAuthenticated()
	 */
	@Override
	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	/* (non-Javadoc)
	 * @see itx.r2b.controller.websocket.WebsocketClient#sendMessage(java.lang.String)
	 */
	@Override
	public synchronized void sendMessage(String msg) {
		// Messages go out only when a session is attached and a jtbauth code has matched;
		// otherwise they are silently dropped.
		// The session is read once: a close or error callback may drop it at any moment.
		Session s = this.session;
		if(s!=null && this.isAuthenticated) {
			try {
				s.getRemote().sendString(msg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
