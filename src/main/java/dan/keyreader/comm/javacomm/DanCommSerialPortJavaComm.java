/*
 * Wraps an open javax.comm SerialPort. Most methods pass straight through to it, and library
 * exceptions are rethrown as Dan exceptions. The object registers itself as the port's listener so
 * it can hand each event to its own listener list. Data-available events flow only after
 * notifyOnDataAvailable(true) and once at least one listener has been added.
 */
package dan.keyreader.comm.javacomm;

import dan.keyreader.comm.exception.DanUnsupportedCommOperationException;
import dan.keyreader.comm.interfaces.DanCommSerialPort;
import dan.keyreader.comm.interfaces.DanCommSerialPortEvent;
import dan.keyreader.comm.interfaces.DanCommSerialPortEventListener;
import dan.util.AdapterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class DanCommSerialPortJavaComm implements DanCommSerialPort, SerialPortEventListener {
	/**
	 * Listeners are kept in the order added; a listener added twice is called twice per event.
	 */
	private ArrayList<DanCommSerialPortEventListener> iListenerList = new ArrayList<DanCommSerialPortEventListener>();
	private SerialPort iPort;

	public DanCommSerialPortJavaComm(SerialPort pPort) {
		iPort = pPort;

		try {
			// The library allows one listener per port, so this wrapper takes that slot and
			// dispatches to iListenerList instead.
			iPort.addEventListener(this);
		} catch (TooManyListenersException pEx) {
			// If the slot is already taken, the trace goes to AdapterUtil and construction still
			// finishes.
			AdapterUtil.printStackTrace(pEx);
		}
	}// <constructure>

	public void addEventListener(DanCommSerialPortEventListener pListener) {
		iListenerList.add(pListener);
	}

	/**
	 * Releases the underlying port; the listener list is left as it is.
	 */
	public void close() {
		iPort.close();
	}

	public int getBaudRate() {
		return iPort.getBaudRate();
	}

	public int getDataBits() {
		return iPort.getDataBits();
	}

	public InputStream getInputStream() throws IOException {
		return iPort.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return iPort.getOutputStream();
	}

	public int getParity() {
		return iPort.getParity();
	}

	public int getStopBits() {
		return iPort.getStopBits();
	}

	public void notifyOnDataAvailable(boolean pNotify) {
		iPort.notifyOnDataAvailable(pNotify);
	}

	public void setDTR(boolean pDTR) {
		iPort.setDTR(pDTR);
	}

	public void setRTS(boolean pRTS) {
		iPort.setRTS(pRTS);
	}

	public void setSerialPortParams(int pBaudRate, int pDataBits, int pStopBits, int pParity)
			throws DanUnsupportedCommOperationException {
		try {
			// A rejected combination comes back as DanUnsupportedCommOperationException with the
			// library's message and cause.
			iPort.setSerialPortParams(pBaudRate, pDataBits, pStopBits, pParity);
		} catch (UnsupportedCommOperationException pEx) {
			throw new DanUnsupportedCommOperationException(pEx.getMessage(), pEx);
		}
	}

	/**
	 * Called by the library: one wrapper event is built and every registered listener gets that
	 * same object, in registration order. With an empty list the event is simply dropped.
	 */
	public void serialEvent(SerialPortEvent pEvent) {
		final DanCommSerialPortEvent lEvent = new DanCommSerialPortEventJavaComm(pEvent);
		// The list is a plain ArrayList walked by an iterator, so listeners should be added before
		// events can arrive; adding one during dispatch would make the iterator throw.
		for (Iterator<DanCommSerialPortEventListener> lIter = iListenerList.iterator(); lIter.hasNext();) {
			final DanCommSerialPortEventListener lListener = lIter.next();
			lListener.serialEvent(lEvent);
		}
	}// serialEvent(SerialPortEvent pEvent)

	/**
	 * Returns the library constant rather than a literal number so callers stay backend-neutral.
	 */
	public int getValueDataBits8() {
		return SerialPort.DATABITS_8;
	}

	public int getValueStopBits1() {
		return SerialPort.STOPBITS_1;
	}

	public int getValueParityNone() {
		return SerialPort.PARITY_NONE;
	}

}// class DanCommSerialPortJavaComm
