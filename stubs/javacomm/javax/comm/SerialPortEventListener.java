package javax.comm;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves.
 */
public interface SerialPortEventListener {
	void serialEvent(SerialPortEvent pEvent);
}
