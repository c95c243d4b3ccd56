package javax.comm;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; it carries the
 * matching gnu.io exception on.
 */
public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(Exception pCause) {
		super(pCause.getMessage(), pCause);
	}
}
