// Stand-in for the maker's framework (jtbcore): checked exception InvalidArgument.
package jtbcore.exception;

public class InvalidArgument extends JTBException {
	private static final long serialVersionUID = 1L;

	public InvalidArgument(String message) {
		super(message);
	}

	public InvalidArgument(String message, Throwable cause) {
		super(message, cause);
	}
}
