// Stand-in for the maker's framework (jtbcore): a named message with properties.
package jtbcore.event;

import java.util.HashMap;
import java.util.Map;

public class EventMessage {

	protected final String message;
	protected final Map<String, Object> props = new HashMap<>();

	public EventMessage(String message) {
		this.message = message;
	}

	public EventMessage setProp(String key, Object value) {
		props.put(key, value);
		return this;
	}

	public String getMessage() {
		return message;
	}

	public Object getProp(String key) {
		return props.get(key);
	}
}
