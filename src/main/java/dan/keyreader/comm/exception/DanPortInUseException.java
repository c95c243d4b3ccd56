/*
 * Checked exception for a port already held by another owner, wrapping the backend's exception.
 */
package dan.keyreader.comm.exception;

public class DanPortInUseException extends Exception {
	public DanPortInUseException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}// <constructor>
}// class DanPortInUseException
