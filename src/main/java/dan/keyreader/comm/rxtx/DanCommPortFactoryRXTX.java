/*
 * Builds port identifiers on the gnu.io backend. Listing wraps every CommPortIdentifier the
 * library reports, and lookup by name is left to the identifier's constructor, which performs the
 * library call.
 */
package dan.keyreader.comm.rxtx;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;
import dan.keyreader.util.DanWindowsComPortEnumeration;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;

public class DanCommPortFactoryRXTX implements DanCommPortFactory {

	@Override
	public Enumeration<DanCommPortIdentifier> getPortIdentifiers() {
		final ArrayList<DanCommPortIdentifier> lList = new ArrayList<DanCommPortIdentifier>();
		// The library's enumeration is untyped, so each element is cast to CommPortIdentifier
		// before being wrapped.
		for (Enumeration<?> lEnum = CommPortIdentifier.getPortIdentifiers(); lEnum.hasMoreElements();) {
			CommPortIdentifier lComm = (CommPortIdentifier) lEnum.nextElement();
			lList.add(new DanCommPortIdentifierRXTX(lComm));
		}// for (CommPortIdentifier lComm
		// The wrapped list is returned through DanWindowsComPortEnumeration rather than as a plain
		// enumeration; an empty list is passed on unchanged.
		return new DanWindowsComPortEnumeration(lList);
	}// getPortIdentifiers()

	@Override
	public DanCommPortIdentifier getCommPortIdentifier(String pIdentifier) throws DanNoSuchPortException {
		// A name the library does not know surfaces here as DanNoSuchPortException thrown from the
		// constructor.
		return new DanCommPortIdentifierRXTX(pIdentifier);
	}// getCommPortIdentifier(String pIdentifier)

}// class DanCommPortFactoryRXTX
