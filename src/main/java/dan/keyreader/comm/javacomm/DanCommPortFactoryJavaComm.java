/*
 * Builds port identifiers on the javax.comm backend. Listing wraps every CommPortIdentifier the
 * library reports, and lookup by name is left to the identifier's constructor, which does the
 * library call.
 */
package dan.keyreader.comm.javacomm;

import dan.keyreader.comm.exception.DanNoSuchPortException;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;
import dan.keyreader.util.DanWindowsComPortEnumeration;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

public class DanCommPortFactoryJavaComm implements DanCommPortFactory {

	@Override
	public Enumeration<DanCommPortIdentifier> getPortIdentifiers() {
		final ArrayList<DanCommPortIdentifier> lList = new ArrayList<DanCommPortIdentifier>();
		// The library's enumeration is untyped, so each element is cast to CommPortIdentifier
		// before being wrapped.
		for (Enumeration<?> lEnum = CommPortIdentifier.getPortIdentifiers(); lEnum.hasMoreElements();) {
			CommPortIdentifier lComm = (CommPortIdentifier) lEnum.nextElement();
			lList.add(new DanCommPortIdentifierJavaComm(lComm));
		}// for (CommPortIdentifier lComm
		// The wrapped list is returned through DanWindowsComPortEnumeration rather than as a plain
		// enumeration; an empty list is passed on as it is.
		return new DanWindowsComPortEnumeration(lList);
	}// getPortIdentifiers()

	@Override
	public DanCommPortIdentifier getCommPortIdentifier(String pIdentifier) throws DanNoSuchPortException {
		// A name the library does not know surfaces here as DanNoSuchPortException thrown from the
		// constructor.
		return new DanCommPortIdentifierJavaComm(pIdentifier);
	}// getCommPortIdentifier(String pIdentifier)

}// class DanCommPortFactoryJavaComm
