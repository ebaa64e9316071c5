// Stand-in for the maker's framework (jtbcore): synchronous publish/subscribe within the process.
package jtbcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {

	private static final MessageBus instance = new MessageBus();

	private final List<MessageSubscriber> subscribers = new CopyOnWriteArrayList<>();

	public static MessageBus getInstance() {
		return instance;
	}

	public void subscribe(MessageSubscriber s) {
		subscribers.add(s);
	}

	public void unsubscribe(MessageSubscriber s) {
		subscribers.remove(s);
	}

	/**
	 * Hands the message to every subscriber in the order they subscribed.
	 */
	public void publish(EventMessage msg) {
		for (MessageSubscriber s : subscribers) {
			s.message(msg);
		}
	}
}
