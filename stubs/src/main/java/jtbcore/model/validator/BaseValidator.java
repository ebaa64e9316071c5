// Stand-in for the maker's framework (jtbcore): runs the checks registered per field and collects field -> message errors.
package jtbcore.model.validator;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseValidator<T> {

	protected List<Map.Entry<String, ValidatorFunction<T>>> validators = new ArrayList<>();
	protected Map<String, String> errors = new LinkedHashMap<>();

	/** Adds a check for field; a field may have several, run in the order added. */
	public void addValidator(String field, ValidatorFunction<T> fn) {
		validators.add(new SimpleEntry<>(field, fn));
	}

	/**
	 * Runs every check on obj and records the first failing message per field.
	 * True when no check failed.
	 */
	public boolean validate(T obj) {
		errors.clear();
		for (Map.Entry<String, ValidatorFunction<T>> v : validators) {
			ValidatorResult r = v.getValue().validate(obj);
			if (r != null && !r.isValid())
				errors.putIfAbsent(v.getKey(), r.getMessage());
		}
		return errors.isEmpty();
	}

	/** Field -> message of the last validate(). */
	public Map<String, String> getErrors() {
		return errors;
	}
}
