/*
 * Finds an Addimat USB key reader among the serial ports and keeps it open. getAddimatUsb picks a
 * port enumeration and builds one instance per serial port. It returns the first instance whose
 * driver reports RUNNING and closes every other instance it built. The constructor opens the port
 * at 9600 8N1, wires the streams and a reader listener, sends a status request and waits about a
 * second for the answer. If a status arrived, it starts a writer thread that keeps polling. The
 * reader, writer, shutdown hook and close all share this instance's port and streams and the
 * driver's last status.
 */
package dan.keyreader.addimat.usb;

import dan.keyreader.DanKeyReaderCommunicator;
import dan.keyreader.addimat.general.DanKeyReaderPortInputStream;
import dan.keyreader.addimat.general.DanKeyReaderPortOutputStream;
import dan.keyreader.comm.exception.DanPortInUseException;
import dan.keyreader.comm.exception.DanUnsupportedCommOperationException;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.comm.interfaces.DanCommPortIdentifier;
import dan.keyreader.comm.interfaces.DanCommSerialPort;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.DanKeyReaderDriver;
import dan.keyreader.util.DanKeyReaderDriverDefault;
import dan.keyreader.util.DanLinuxFixedComPortEnumeration;
import dan.keyreader.util.DanWindowsComPortEnumeration;
import dan.keyreader.util.KeyReaderProperties;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class DanKeyReaderAddimatUsbPort implements DanKeyReaderDriver {
    /**
     * Chooses the fixed Linux port list and lets the constructor skip writing port parameters that
     * already match.
     */
    private final static boolean IS_LINUX = System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    private final static boolean DEBUG = false;
    /**
     * Log-once flag shared by all instances; once cleared it stays false for the rest of the JVM's
     * life.
     */
    private static boolean sLogMissingJavaComm = true;
    private static boolean sLogPortInUse = true;
    /**
     * Overwritten on every getAddimatUsb call and used only as the prefix in sysError.
     */
    private static String sClientName = null;

    /**
     * Set only after the port opened without error; close removes it and nulls it, so removal
     * happens at most once.
     */
    private Thread iShutdownHook;

    private final DanKeyReaderDriverDefault iDriver;
    /**
     * The reader and writer reach the streams and port through this instance's getters, and close
     * sets them to null, which the reader checks before handling an event.
     */
    private final DanKeyReaderPortInputStream iInputStreamObj = new DanKeyReaderPortInputStream();
    private final DanKeyReaderPortOutputStream iOutputStreamObj = new DanKeyReaderPortOutputStream();
    private final DanKeyReaderCommSerialPort iSerialPortObj = new DanKeyReaderCommSerialPort();

    /**
     * Synchronized so that two scans never open ports at the same time. Returns null when no
     * serial port reports RUNNING, and also at once on NoClassDefFoundError.
     */
    public static synchronized DanKeyReaderAddimatUsbPort getAddimatUsb(DanCommPortFactory pCommFactory, String pClientName, DanKeyReaderCommunicator pCommunicator) {
        Enumeration<DanCommPortIdentifier> lIterator;
        sClientName = (pClientName != null) ? pClientName : "noClientName";

        if (KeyReaderProperties.getInstance().getPortNr() != null) {
            // A configured port number is passed as both bounds, so only that one port is tried;
            // for example, port 3 gives the range 3 to 3.
            lIterator = new DanWindowsComPortEnumeration(pCommFactory, KeyReaderProperties.getInstance().getPortNr().intValue(), KeyReaderProperties.getInstance().getPortNr().intValue());
        }
        else if (IS_LINUX) {
            lIterator = new DanLinuxFixedComPortEnumeration(pCommFactory);
        }
        else {
            lIterator = pCommFactory.getPortIdentifiers();
        }

        while (lIterator.hasMoreElements()) {
            try {
                DanCommPortIdentifier lPort = lIterator.nextElement();
                if (lPort.isSerial()) {
                    DanKeyReaderAddimatUsbPort addimatComm = new DanKeyReaderAddimatUsbPort(lPort, pCommunicator);
                    // A port that failed to open, was in use or stayed silent is not RUNNING; it
                    // is closed so that the next candidate can be tried.
                    if (addimatComm.isActive() == false) {
                        addimatComm.close();
                        continue;
                    }
                    return addimatComm;
                }
            }
            catch (NoClassDefFoundError pEx) {
                AdapterUtil.printStackTrace(pEx);
                if (sLogMissingJavaComm) {
                    sLogMissingJavaComm = false;
                    sysError("JavaComm installed? - " + pEx);
                }
                return null;
            }
            catch (Throwable pEx) {
                AdapterUtil.printStackTrace(pEx);
            }
        }
        return null;
    }

    /**
     * Open failures are not thrown. They become a driver status (in use or error), and isActive
     * then returns false for this instance.
     */
    protected DanKeyReaderAddimatUsbPort(DanCommPortIdentifier pPortID, DanKeyReaderCommunicator pCommunicator) {
        iDriver = new DanKeyReaderDriverDefault(pCommunicator);

        // Holds the instance lock while setting up, so a close from another thread waits until the
        // port, streams and hook are in place.
        synchronized (this) {
            try {
                // Opens the port with the owner name "DanSoftware" and a 1000 ms timeout.
                setSerialPort((DanCommSerialPort) pPortID.open("DanSoftware", 1000));
                boolean lSetParams = true;
                if (IS_LINUX) {
                    // On Linux the parameters are written only if the baud rate, data bits, stop
                    // bits or parity differ from 9600 8N1; on other systems they are always
                    // written.
                    lSetParams = getSerialPort().getBaudRate() != 9600 || getSerialPort().getDataBits() != getSerialPort().getValueDataBits8() || getSerialPort().getStopBits() != getSerialPort().getValueStopBits1() || getSerialPort().getParity() != getSerialPort().getValueParityNone();
                }
                if (lSetParams) {
                    getSerialPort().setSerialPortParams(9600, getSerialPort().getValueDataBits8(), getSerialPort().getValueStopBits1(), getSerialPort().getValueParityNone());
                }
                setInputStream(getSerialPort().getInputStream());
                setOutputStream(getSerialPort().getOutputStream());
                // The listener is registered before the status request is sent, so the reply is
                // not missed.
                getSerialPort().addEventListener(new DanKeyReaderAddimatUsbReader(this));
                getSerialPort().notifyOnDataAvailable(true);

                // The reader sets the status to RUNNING when a 9-byte reply arrives.
                getOutputStream().write('1'); // Request Status.
                getOutputStream().flush();

                // Detaches the port first, so that reader events arriving during shutdown return
                // early, and then closes it.
                DanRunnableAdapterUtil lShutdownHook = new DanRunnableAdapterUtil("ShutdownHook for USB") {
                    @Override
                    public void runInternal() {
                        System.err.println("USB Shutdown");
                        DanCommSerialPort lPort = DanKeyReaderAddimatUsbPort.this.getSerialPort();
                        DanKeyReaderAddimatUsbPort.this.setSerialPort(null);
                        if (lPort != null) {
                            lPort.close();
                        }
                    }
                };
                iShutdownHook = lShutdownHook.createThread();
                Runtime.getRuntime().addShutdownHook(iShutdownHook);
            }
            catch (DanPortInUseException pEx) {
                getDriver().statusInUse();
                if (sLogPortInUse) {
                    sLogPortInUse = false;
                    sysError(pPortID.getName() + " - " + pEx);
                }
            }
            catch (DanUnsupportedCommOperationException pEx) {
                getDriver().statusInUse();
            }
            catch (Throwable pEx) {
                getDriver().statusError();
                AdapterUtil.printStackTrace(pEx);
            }
        }

        // Status should be send in the next 1000 mills.
        for (int i = 0; i < 5; i++) {
            // Polls up to 5 times at 200 ms, about 1000 ms in all, and stops as soon as any status
            // is set. An interrupt marks an error but the loop keeps going.
            if (getLastSendedKeyReaderStatus() == null) {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException pEx) {
                    getDriver().statusError();
                    AdapterUtil.printStackTrace(pEx);
                }
            }
            else {
                break;
            }
        }
        // Only a status that arrived in time starts the writer, and the writer keeps polling only
        // while that status is RUNNING.
        if (getLastSendedKeyReaderStatus() == null) {
            getDriver().statusError();
        }
        else {
            new DanKeyReaderAddimatUsbWriter(this).start();
        }
    }

    @Override
    public final synchronized void close() {
        getDriver().close();
        if (getSerialPort() != null) {
            getSerialPort().close();
            setSerialPort(null);
            if (getInputStream() != null) {
                try {
                    getInputStream().close();
                }
                catch (Exception pEx) {
                    // Ok, don't care.
                }
                setInputStream(null);
            }
            if (getOutputStream() != null) {
                try {
                    getOutputStream().close();
                }
                catch (Exception pEx) {
                    // Ok, don't care.
                }
                setOutputStream(null);
            }
            if (iShutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(iShutdownHook);
                iShutdownHook = null;
            }
        }
    }

    @Override
    public final synchronized void closeOnShutdown() {
        getDriver().closeOnShutdown();
        close();
    }

    /**
     * A null status, or any status other than RUNNING, gives false.
     */
    public boolean isActive() {
        return getLastSendedKeyReaderStatus() == DanKeyReaderStatus.RUNNING;
    }

    /**
     * Static and synchronized, so messages from different instances do not interleave; each one is
     * prefixed with the client name and a local timestamp.
     */
    private final synchronized static void sysError(String info) {
        System.err.println("AddimatComm(" + sClientName + "), " + AdapterUtil.getTimestamp() + " (local), " + info);
    }

    @Override
    public DanKeyReaderSchluessel getLastSendedKeyReaderSchluessel() {
        return getDriver().getLastSendedKeyReaderSchluessel();
    }

    @Override
    public DanKeyReaderStatus getLastSendedKeyReaderStatus() {
        return getDriver().getLastSendedKeyReaderStatus();
    }

    @Override
    public void resendLastKey() {
        getDriver().resendLastKey();
    }

    /**
     * Goes through the holder's synchronized accessors, so other threads see the null that close
     * or the shutdown hook sets.
     */
    protected DanCommSerialPort getSerialPort() {
        return iSerialPortObj.getSerialPort();
    }

    protected void setSerialPort(DanCommSerialPort pSerialPort) {
        iSerialPortObj.setSerialPort(pSerialPort);
    }

    protected InputStream getInputStream() {
        return iInputStreamObj.getInputStream();
    }

    protected void setInputStream(InputStream pInputStream) {
        iInputStreamObj.setInputStream(pInputStream);
    }

    protected OutputStream getOutputStream() {
        return iOutputStreamObj.getOutputStream();
    }

    protected void setOutputStream(OutputStream pOutputStream) {
        iOutputStreamObj.setOutputStream(pOutputStream);
    }

    protected DanKeyReaderDriverDefault getDriver() {
        return iDriver;
    }
}
