/*
 * Backend-neutral serial port: callers set line parameters and control lines, read and write
 * through streams, and receive data-available notices through listeners.
 */
package dan.keyreader.comm.interfaces;

import dan.keyreader.comm.exception.DanUnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DanCommSerialPort extends DanCommPort {
	/**
	 * The getValue methods return the backend's own constants, so a caller can write
	 * setSerialPortParams(9600, getValueDataBits8(), getValueStopBits1(), getValueParityNone())
	 * without knowing which library is underneath.
	 */
	public int getValueDataBits8();

	public int getValueStopBits1();

	public int getValueParityNone();

	public int getBaudRate();

	public int getDataBits();

	public int getStopBits();

	public int getParity();

	public void setSerialPortParams(int pBaudRate, int pDataBits, int pStopBits, int pParity) throws DanUnsupportedCommOperationException;

	public void setDTR(boolean pDTR);

	public void setRTS(boolean pRTS);

	public void addEventListener(DanCommSerialPortEventListener pListener);

	public void notifyOnDataAvailable(boolean pNotify);

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close();

}// interface DanCommSerialPort
