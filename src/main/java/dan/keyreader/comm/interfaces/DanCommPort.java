package dan.keyreader.comm.interfaces;

/**
 * Marker type returned by open; cast it to DanCommSerialPort for serial ports.
 */
public interface DanCommPort {

}// interface DanCommPort
