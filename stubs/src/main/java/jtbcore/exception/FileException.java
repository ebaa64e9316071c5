// Stand-in for the maker's framework (jtbcore): checked exception FileException.
package jtbcore.exception;

public class FileException extends JTBException {
	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}

	public FileException(String message, Throwable cause) {
		super(message, cause);
	}
}
