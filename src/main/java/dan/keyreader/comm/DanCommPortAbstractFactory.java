/*
 * Hands out comm-port factories: one eagerly built instance, reached through getInstance, returns
 * a new factory for the javax.comm or the gnu.io backend on each call. Nothing is cached, so
 * callers pick a backend once and then work only through the shared interfaces.
 */
package dan.keyreader.comm;

import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.javacomm.DanCommPortFactoryJavaComm;
import dan.keyreader.comm.rxtx.DanCommPortFactoryRXTX;

public class DanCommPortAbstractFactory {
	private static DanCommPortAbstractFactory sDanCommPortAbstractFactory = new DanCommPortAbstractFactory();

	public static DanCommPortAbstractFactory getInstance() {
		return sDanCommPortAbstractFactory;
	}// static getInstance()

	private DanCommPortAbstractFactory() {
	}

	public DanCommPortFactory getJavaComm() {
		return new DanCommPortFactoryJavaComm();
	}// getJavaComm()

	public DanCommPortFactory getRXTX() {
		return new DanCommPortFactoryRXTX();
	}// getRXTX()

}// class DanCommPortAbstractFactory
