// Stand-in for the maker's framework (jtbcore): checked exception ObjectNotFoundException.
package jtbcore.exception;

public class ObjectNotFoundException extends JTBException {
	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
