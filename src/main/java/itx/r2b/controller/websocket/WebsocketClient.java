package itx.r2b.controller.websocket;

/**
 * Interface for websocket clients.
 *
 */
public interface WebsocketClient {
	/**
	 * Broadcasts skip clients that return false here.
	 */
	boolean isAuthenticated();
	
	/**
	 * Send failures are expected to be handled by the implementation.
	 */
	void sendMessage(String msg);
}
