package javax.comm;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; it carries the
 * matching gnu.io exception on.
 */
public class PortInUseException extends Exception {
	public PortInUseException(Exception pCause) {
		super(pCause.getMessage(), pCause);
	}
}
