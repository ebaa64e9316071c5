// Stand-in for the maker's framework (jtbcore): receives the messages published on the MessageBus.
package jtbcore.event;

@FunctionalInterface
public interface MessageSubscriber {

	void message(EventMessage msg);
}
