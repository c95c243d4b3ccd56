/*
 * Wraps one backend serial event, exposing only whether it signals available data.
 */
package dan.keyreader.comm.interfaces;

public interface DanCommSerialPortEvent {
	public boolean isEventDataAvailable();
}// interface DanCommSerialPortEvent
