/*
 * Callback that a DanCommSerialPort invokes for each event its backend reports.
 */
package dan.keyreader.comm.interfaces;

public interface DanCommSerialPortEventListener {

	public void serialEvent(DanCommSerialPortEvent pEvent);
}// interface DanCommSerialPortEventListener EndOfFile
