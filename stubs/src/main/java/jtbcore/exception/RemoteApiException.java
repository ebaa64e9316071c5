// Stand-in for the maker's framework (jtbcore): checked exception RemoteApiException.
package jtbcore.exception;

public class RemoteApiException extends JTBException {
	private static final long serialVersionUID = 1L;

	public RemoteApiException(String message) {
		super(message);
	}

	public RemoteApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
