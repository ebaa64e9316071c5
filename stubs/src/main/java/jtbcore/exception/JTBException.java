// Stand-in for the maker's framework (jtbcore): base of the framework's checked exceptions.
package jtbcore.exception;

public class JTBException extends Exception {
	private static final long serialVersionUID = 1L;

	public JTBException() {
	}

	public JTBException(String message) {
		super(message);
	}

	public JTBException(String message, Throwable cause) {
		super(message, cause);
	}
}
