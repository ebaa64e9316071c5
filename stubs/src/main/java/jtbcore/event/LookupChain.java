// Stand-in for the maker's framework (jtbcore): named lookups that plug-ins add; the first non-null answer wins.
package jtbcore.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LookupChain {

	@FunctionalInterface
	public interface Lookup {
		Object lookup(Object key);
	}

	private static final LookupChain instance = new LookupChain();

	private final Map<String, List<Lookup>> lookups = new ConcurrentHashMap<>();

	public static LookupChain getInstance() {
		return instance;
	}

	public void addLookup(String name, Lookup fn) {
		lookups.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(fn);
	}

	public Object lookup(String name, Object key) {
		for (Lookup l : lookups.getOrDefault(name, List.of())) {
			Object r = l.lookup(key);
			if (r != null)
				return r;
		}
		return null;
	}
}
