/*
 * Checked exception for serial settings the backend rejects, carrying over the backend's message
 * and original exception as cause.
 */
package dan.keyreader.comm.exception;

public class DanUnsupportedCommOperationException extends Exception {
	public DanUnsupportedCommOperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}// <constructor>
}// class DanUnsupportedCommOperationException
