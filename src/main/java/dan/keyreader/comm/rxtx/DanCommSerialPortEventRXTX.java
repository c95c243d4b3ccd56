/*
 * Adapts a gnu.io SerialPortEvent for listeners, reducing it to one test: true only when the event
 * type is DATA_AVAILABLE, and false for line-status changes and every other type.
 */
package dan.keyreader.comm.rxtx;

import dan.keyreader.comm.interfaces.DanCommSerialPortEvent;

import gnu.io.SerialPortEvent;

public class DanCommSerialPortEventRXTX implements DanCommSerialPortEvent {
	private gnu.io.SerialPortEvent iEvent;

	public DanCommSerialPortEventRXTX(SerialPortEvent pEvent) {
		iEvent = pEvent;
	}

	@Override
	public boolean isEventDataAvailable() {

		return iEvent.getEventType() == gnu.io.SerialPortEvent.DATA_AVAILABLE;
	}// isEventDataAvailable()
}// class DanCommSerialPortEventRXTX
