/*
 * Adapts a gnu.io CommPortIdentifier to DanCommPortIdentifier. It rethrows the library's
 * NoSuchPortException and PortInUseException as the Dan exceptions and wraps an opened serial port
 * in DanCommSerialPortRXTX.
 */
package dan.keyreader.comm.rxtx;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.exception.DanPortInUseException;
import dan.keyreader.comm.interfaces.DanCommPort;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

public class DanCommPortIdentifierRXTX extends DanCommPortIdentifier {
	private CommPortIdentifier iPort;

	public DanCommPortIdentifierRXTX(CommPortIdentifier pPort) {
		iPort = pPort;
	}// <constructor>

	/**
	 * Looks the port up by name, so a failed lookup throws before any usable object exists.
	 */
	public DanCommPortIdentifierRXTX(String pIdentifier) throws DanNoSuchPortException {
		try {
			iPort = CommPortIdentifier.getPortIdentifier(pIdentifier);
		} catch (NoSuchPortException pEx) {
			throw new DanNoSuchPortException(pEx.getMessage(), pEx);
		}
	}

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
				return new DanCommSerialPortRXTX((SerialPort) iPort.open(pName, pValue));
			} catch (PortInUseException pEx) {
				throw new DanPortInUseException(pEx.getMessage(), pEx);
			}
		} else {
			// Ports of any other type are not opened and yield null, so callers must check the
			// result.
			return null;
		}
	}// open(String pName, int pValue)

}// class DanCommPortIdentifierRXTX
