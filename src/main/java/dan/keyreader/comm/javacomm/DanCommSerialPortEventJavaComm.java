/*
 * Adapts a javax.comm SerialPortEvent for listeners, reducing it to one test: true only when the
 * event type is DATA_AVAILABLE, and false for line-status changes and every other type.
 */
package dan.keyreader.comm.javacomm;

import dan.keyreader.comm.interfaces.DanCommSerialPortEvent;

import javax.comm.SerialPortEvent;

public class DanCommSerialPortEventJavaComm implements DanCommSerialPortEvent {
	private SerialPortEvent iEvent;

	public DanCommSerialPortEventJavaComm(SerialPortEvent pEvent) {
		iEvent = pEvent;
	}

	@Override
	public boolean isEventDataAvailable() {
		return iEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE;
	}// isEventDataAvailable()
}// class DanCommSerialPortEventJavaComm
