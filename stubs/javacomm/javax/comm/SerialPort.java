/*
 * Unlike javax.comm, where SerialPort is an abstract CommPort subclass, this is a plain class that
 * extends nothing and has a package-private constructor.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; every call is
 * handed on to the gnu.io (nrjavaserial) port it wraps.
 */
public class SerialPort {
	public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
	public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

	private final gnu.io.SerialPort iPort;

	SerialPort(gnu.io.SerialPort pPort) {
		iPort = pPort;
	}

	public int getBaudRate() {
		return iPort.getBaudRate();
	}

	public int getDataBits() {
		return iPort.getDataBits();
	}

	public int getStopBits() {
		return iPort.getStopBits();
	}

	public int getParity() {
		return iPort.getParity();
	}

	public void setSerialPortParams(int pBaudRate, int pDataBits, int pStopBits, int pParity)
			throws UnsupportedCommOperationException {
		try {
			iPort.setSerialPortParams(pBaudRate, pDataBits, pStopBits, pParity);
		} catch (gnu.io.UnsupportedCommOperationException pEx) {
			throw new UnsupportedCommOperationException(pEx);
		}
	}

	public void setDTR(boolean pDTR) {
		iPort.setDTR(pDTR);
	}

	public void setRTS(boolean pRTS) {
		iPort.setRTS(pRTS);
	}

	public void addEventListener(final SerialPortEventListener pListener) throws TooManyListenersException {
		iPort.addEventListener(new gnu.io.SerialPortEventListener() {
			public void serialEvent(gnu.io.SerialPortEvent pEvent) {
				pListener.serialEvent(new SerialPortEvent(pEvent));
			}
		});
	}

	public void notifyOnDataAvailable(boolean pNotify) {
		iPort.notifyOnDataAvailable(pNotify);
	}

	public InputStream getInputStream() throws IOException {
		return iPort.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return iPort.getOutputStream();
	}

	public void close() {
		iPort.close();
	}
}
