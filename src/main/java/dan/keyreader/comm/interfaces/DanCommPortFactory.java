/*
 * Backend-neutral entry point for ports: one call lists every port the backend reports, the other
 * looks one up by name or throws DanNoSuchPortException.
 */
package dan.keyreader.comm.interfaces;

import dan.keyreader.comm.exception.DanNoSuchPortException;

import java.util.Enumeration;

public interface DanCommPortFactory {

	public Enumeration<DanCommPortIdentifier> getPortIdentifiers();

	public DanCommPortIdentifier getCommPortIdentifier(String pIdentifier) throws DanNoSuchPortException;

}// interface DanCommPortFactory
