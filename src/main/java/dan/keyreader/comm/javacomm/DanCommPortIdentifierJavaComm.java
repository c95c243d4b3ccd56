/*
 * Adapts a javax.comm CommPortIdentifier to DanCommPortIdentifier. It rethrows the library's
 * NoSuchPortException and PortInUseException as the Dan exceptions and wraps an opened serial port
 * in DanCommSerialPortJavaComm.
 */
package dan.keyreader.comm.javacomm;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.exception.DanPortInUseException;
import dan.keyreader.comm.interfaces.DanCommPort;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

public class DanCommPortIdentifierJavaComm extends DanCommPortIdentifier {
	private CommPortIdentifier iPort;

	/**
	 * Looks the port up by name, so a failed lookup throws before any usable object exists.
	 */
	public DanCommPortIdentifierJavaComm(String pIdentifier) throws DanNoSuchPortException {
		try {
			iPort = CommPortIdentifier.getPortIdentifier(pIdentifier);
		} catch (NoSuchPortException pEx) {
			throw new DanNoSuchPortException(pEx.getMessage(), pEx);
		}
	}// <constructor>

	public DanCommPortIdentifierJavaComm(CommPortIdentifier pPort) {
		iPort = pPort;
	}// <constructor>

	public boolean isSerial() {
		return iPort.getPortType() == CommPortIdentifier.PORT_SERIAL;
	}// isSerial()

	public String getName() {
		return iPort.getName();
	}// getName()

	/**
	 * pName names the owner and pValue is passed to the library's open as its timeout; the cast to
	 * SerialPort is backed by the isSerial check just before it.
	 */
	public DanCommPort open(String pName, int pValue) throws DanPortInUseException {
		if (isSerial()) {
			try {
				return new DanCommSerialPortJavaComm((SerialPort) iPort.open(pName, pValue));
			} catch (PortInUseException pEx) {
				throw new DanPortInUseException(pEx.getMessage(), pEx);
			}
		} else {
			// Ports of any other type, such as parallel ones, are not opened and yield null, so
			// callers must check the result.
			return null;
		}
	}// open(String pName, int pValue)

}// class DanCommPortIdentifierJavaComm
