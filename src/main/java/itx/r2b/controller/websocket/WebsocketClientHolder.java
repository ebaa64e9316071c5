package itx.r2b.controller.websocket;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds websocket clients in a list.
 * If sendMessage() is called, all authenticated clients get the same message.
 *
 */
public class WebsocketClientHolder {
	/**
	 * Shared across all connections; every access goes through the synchronized static methods
	 * below, which guard it.
	 */
	protected static List<WebsocketClient> clients = new LinkedList<WebsocketClient>();

	/**
	 * Adds a client to the list. 
	 * @param cs New websocket client.
	 */
	public static synchronized void addClient(WebsocketClient cs) {
		clients.add(cs);
	}
	
	/**
	 * Removes a client from the list.
	 * @param cs Client to remove.
	 */
	public static synchronized void removeClient(WebsocketClient cs) {
		clients.remove(cs);
	}
		
	/**
	 * Sends text messages to all authenticated clients.
	 * @param msg Text message.
	 */
	public static synchronized void sendMessage(String msg) {
		// Index access on a LinkedList costs O(n) per get, so one broadcast is O(n²) in the number
		// of clients.
		for(int x=0;x<clients.size();x++) {
			try {
				WebsocketClient c = clients.get(x);
				if(c.isAuthenticated())
					c.sendMessage(msg);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}//end of sendMessage()
}
