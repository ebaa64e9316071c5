// Stand-in for the maker's framework (jtbcore): checked exception InvalidStateException.
package jtbcore.exception;

public class InvalidStateException extends JTBException {
	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}

	public InvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
