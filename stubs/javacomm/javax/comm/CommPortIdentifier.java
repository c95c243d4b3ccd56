package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the Java Communications API (javax.comm), which no registry serves; every call is
 * handed on to gnu.io (nrjavaserial).
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

	private final gnu.io.CommPortIdentifier iPort;

	private CommPortIdentifier(gnu.io.CommPortIdentifier pPort) {
		iPort = pPort;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> lList = new Vector<CommPortIdentifier>();
		for (Enumeration<?> lEnum = gnu.io.CommPortIdentifier.getPortIdentifiers(); lEnum.hasMoreElements();) {
			lList.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) lEnum.nextElement()));
		}
		return lList.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String pName) throws NoSuchPortException {
		try {
			return new CommPortIdentifier(gnu.io.CommPortIdentifier.getPortIdentifier(pName));
		} catch (gnu.io.NoSuchPortException pEx) {
			throw new NoSuchPortException(pEx);
		}
	}

	public int getPortType() {
		return iPort.getPortType();
	}

	public String getName() {
		return iPort.getName();
	}

	/**
	 * javax.comm's open returns a CommPort, but this stub returns a SerialPort by casting the
	 * gnu.io port, so only serial ports open.
	 */
	public SerialPort open(String pOwner, int pTimeout) throws PortInUseException {
		try {
			return new SerialPort((gnu.io.SerialPort) iPort.open(pOwner, pTimeout));
		} catch (gnu.io.PortInUseException pEx) {
			throw new PortInUseException(pEx);
		}
	}
}
