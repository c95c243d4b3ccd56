/*
 * Describes one port found by a factory; open turns it into a live DanCommPort or fails with
 * DanPortInUseException when the port is held.
 */
package dan.keyreader.comm.interfaces;

import dan.keyreader.comm.exception.DanPortInUseException;

public abstract class DanCommPortIdentifier {

	public abstract boolean isSerial();

	public abstract String getName();

	public abstract DanCommPort open(String pName, int pValue) throws DanPortInUseException;
}// class DanCommPortIdentifier
