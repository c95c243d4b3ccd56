/*
 * Checked exception for a port name the backend cannot find, keeping the backend's message and
 * cause.
 */
package dan.keyreader.comm.exception;

public class DanNoSuchPortException extends Exception {
	public DanNoSuchPortException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}// <constructor>
}// class DanNoSuchPortException
