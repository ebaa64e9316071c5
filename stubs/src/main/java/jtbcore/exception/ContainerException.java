// Stand-in for the maker's framework (jtbcore): checked exception ContainerException.
package jtbcore.exception;

public class ContainerException extends JTBException {
	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
