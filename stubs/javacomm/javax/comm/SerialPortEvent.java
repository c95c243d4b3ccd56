package javax.comm;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; it wraps the
 * gnu.io event.
 */
public class SerialPortEvent {
	public static final int DATA_AVAILABLE = gnu.io.SerialPortEvent.DATA_AVAILABLE;

	private final gnu.io.SerialPortEvent iEvent;

	SerialPortEvent(gnu.io.SerialPortEvent pEvent) {
		iEvent = pEvent;
	}

	public int getEventType() {
		return iEvent.getEventType();
	}
}
