// Stand-in for the maker's framework (jtbcore): outcome of one validation check (valid flag and message).
package jtbcore.model.validator;

public class ValidatorResult {

	protected boolean valid;
	protected String message;

	public ValidatorResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
