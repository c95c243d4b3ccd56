/*
 * Holds the current serial port behind synchronized accessors, so the reader, writer, shutdown
 * hook and close all see one shared value.
 */
package dan.keyreader.addimat.usb;

import dan.keyreader.comm.interfaces.DanCommSerialPort;

public class DanKeyReaderCommSerialPort {
    private DanCommSerialPort iSerialPort;

    protected final synchronized DanCommSerialPort getSerialPort() {
        return iSerialPort;
    }

    protected final synchronized void setSerialPort(DanCommSerialPort pSerialPort) {
        iSerialPort = pSerialPort;
    }
}
