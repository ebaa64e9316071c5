// Stand-in for the maker's framework (jtbcore): checked exception AuthorizationException.
package jtbcore.exception;

public class AuthorizationException extends JTBException {
	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
