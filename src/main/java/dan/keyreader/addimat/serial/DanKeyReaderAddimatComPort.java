/*
 * Searches the serial ports for a key reader that answers and keeps the first one that does.
 * getAddimatComm picks a port enumeration and builds one instance per serial port. Each instance
 * opens its port at 9600 baud, 8N1, registers a DanKeyReaderAddimatComReader as event listener and
 * starts a DanKeyReaderAddimatComWriter that polls the device. After a short wait, an instance
 * whose state reached ST_DEV_FOUND is returned and the others are closed. State, action, last
 * valid key time and streams sit in small synchronized holder objects shared by the event callback
 * and the writer thread, and keys and status go to the DanKeyReaderDriverDefault.
 */
package dan.keyreader.addimat.serial;

import dan.keyreader.DanKeyReaderCommunicator;
import dan.keyreader.addimat.general.DanKeyReaderPortInputStream;
import dan.keyreader.addimat.general.DanKeyReaderPortOutputStream;
import dan.keyreader.addimat.general.DanKeyReaderPortReaderRunStatus;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class DanKeyReaderAddimatComPort implements DanKeyReaderDriver
{
    /** Ob die Applikation auf Linux läuft? */
    private static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    /** Zeit nach dem Aufbau der Verbindung mit dem COM-Port, während derer vom Gerät nix zurückkommen darf. */
    protected static final int DEV_BOOT_TIME = 500;
    /**
     * Not read anywhere.
     */
    protected static final int DEV_ANSWER_TIME = 250;
    /** Pollingzeit */
    protected static final int POLLING_TIME = 500; // 0,5 sek
    /**
     * The writer reports a timeout only when this count is exceeded, so the third consecutive poll
     * with a gap above REFRESH_TIMEOUT_WRONG triggers it.
     */
    protected static final int POLLING_TIME_CLOCK_ERROR_COUNT = 2;
    /** Zeit in ms ohne gültigen Key, nach der ein Timeout gemeldet wird */
    protected static final int REFRESH_TIMEOUT = KeyReaderProperties.getInstance().getKeyComPortTimeout();
    /**
     * At least 20 seconds: with REFRESH_TIMEOUT 3000 this gives max(6000, 20000) = 20000, and with
     * 15000 it gives 30000. Gaps above this are only counted by the writer, not reported at once.
     */
    protected static final int REFRESH_TIMEOUT_WRONG = Math.max(REFRESH_TIMEOUT * 2, 20 /* sek */ * 1000);
    /** Zeit nach einer Abfrage, nach der eine neue Abfrage gestartet werden kann */
    protected static final int REPOLL_TIMEOUT = 1000; // ms

    // Ready States
    protected static final int ST_UNKNOWN = 0x00;
    /**
     * The states are bit values, but setState replaces the whole value, so one state is held at a
     * time and an ORed mask passed to isState tests for any of them.
     */
    protected static final int ST_OPEN = 0x01;
    protected static final int ST_RUNNING = 0x02;
    protected static final int ST_DEV_FOUND = 0x04;
    protected static final int ST_CLOSED = 0x10;

    // Actions;
    protected static final int ACT_OFF = 0x00;
    /**
     * Set by the writer after it sends a request; the reader then waits for a complete 9-byte
     * frame.
     */
    protected static final int ACT_WAITFOR_SN = 0x04;

    /**
     * Cleared after the first report, so the missing comm library message appears once per JVM.
     */
    private static boolean sLogMissingJavaComm = true;
    /**
     * Static and overwritten on each search, so sysError of every instance uses the name from the
     * latest call.
     */
    private static String sClientName = null;

    private DanCommSerialPort iSerialPort;
    private final DanKeyReaderComPortLastValidTime iLastValidKeyTimeObj;
    private final DanKeyReaderComPortState iStateObj;
    private final DanKeyReaderComPortAction iActionObj;
    private final DanKeyReaderPortInputStream iInputStreamObj;
    private final DanKeyReaderPortOutputStream iOutputStreamObj;
    private final DanKeyReaderDriverDefault iDriver;
    private final DanKeyReaderPortReaderRunStatus iReaderStatus;

    //Methods
    public static synchronized DanKeyReaderAddimatComPort getAddimatComm(DanCommPortFactory pCommFactory, String pClientName, DanKeyReaderCommunicator pCommunicator)
    {
        sClientName = pClientName != null ? pClientName : "noClientName";

        Enumeration<DanCommPortIdentifier> ports;
        // Portenumeration festlegen
        if (KeyReaderProperties.getInstance().getPortNr() != null)
        {
            ports = new DanWindowsComPortEnumeration(pCommFactory, KeyReaderProperties.getInstance().getPortNr().intValue(), KeyReaderProperties.getInstance().getPortNr().intValue());
        }
        else if (IS_LINUX)
        {
            ports = new DanLinuxFixedComPortEnumeration(pCommFactory);
        }
        else
        {
            ports = new DanWindowsComPortEnumeration(pCommFactory);
        }

        // Alle Ports prüfen
        while (ports.hasMoreElements())
        {
            try
            {
                DanCommPortIdentifier lPort = ports.nextElement();
                // Non-serial identifiers are skipped without opening them.
                if (!lPort.isSerial())
                {
                    continue;
                }
                // The constructor swallows open failures, so a port that could not be opened
                // leaves the state ST_UNKNOWN and is closed below.
                DanKeyReaderAddimatComPort addimatComm = new DanKeyReaderAddimatComPort(lPort, pCommunicator);
                // 750 ms is longer than DEV_BOOT_TIME (500 ms), so the writer has had time to send
                // its first request and the reader time to receive the answer.
                if (addimatComm.isState(ST_OPEN | ST_RUNNING))
                {
                    try
                    { // Kurz warten und dann feststellen, ob wir schon eine Response haben
                        Thread.sleep(750);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // Only ST_DEV_FOUND counts as found; close() sets ST_CLOSED, which also makes the
                // writer thread of the rejected instance leave its loop.
                if (!addimatComm.isActive())
                {
                    addimatComm.close();
                }
                else
                {
                    return addimatComm;
                }
            }
            catch (NoClassDefFoundError pEx)
            { // Fehlt JavaComm, wird es hier erwischt.
                // A missing comm library aborts the whole search with null, because every
                // remaining port would fail the same way.
                AdapterUtil.printStackTrace(pEx);
                if (sLogMissingJavaComm)
                {
                    sLogMissingJavaComm = false;
                    sysError("JavaComm installed? - " + pEx);
                }
                return null;
            }
            catch (Throwable pEx)
            {
                // Any other error is only logged, so the loop goes on to the next port.
                AdapterUtil.printStackTrace(pEx);
                // Damit wir ggf. auf anderen Ports suchen können
            }

        }
        // Reached when no serial port produced a valid answer.
        return null;
    }

    private DanKeyReaderAddimatComPort(DanCommPortIdentifier pPort, DanKeyReaderCommunicator pCommunicator)
    {
        super();
        // Reader and writer get this object before construction ends; close() synchronizes on it
        // too, so the writer cannot close the port until setup has finished.
        synchronized (this)
        {
            iReaderStatus = new DanKeyReaderPortReaderRunStatus();
            iLastValidKeyTimeObj = new DanKeyReaderComPortLastValidTime();
            iStateObj = new DanKeyReaderComPortState();
            iActionObj = new DanKeyReaderComPortAction();
            iInputStreamObj = new DanKeyReaderPortInputStream();
            iOutputStreamObj = new DanKeyReaderPortOutputStream();
            iDriver = new DanKeyReaderDriverDefault(pCommunicator);

            try
            {
                // Waits up to 1000 ms for the port; a port in use is silently skipped, leaving the
                // state ST_UNKNOWN.
                iSerialPort = (DanCommSerialPort) pPort.open("DanSoftware", 1000);
                boolean lSetParams = true;
                // Unter Linux nur setzen, wenn die Parameter abweichen
                if (IS_LINUX)
                {
                    // On Linux the parameters are written only if baud rate, data bits, stop bits
                    // or parity differ from 9600 8N1.
                    lSetParams = iSerialPort.getBaudRate() != 9600;
                    lSetParams = lSetParams || (iSerialPort.getDataBits() != iSerialPort.getValueDataBits8());
                    lSetParams = lSetParams || (iSerialPort.getStopBits() != iSerialPort.getValueStopBits1());
                    lSetParams = lSetParams || (iSerialPort.getParity() != iSerialPort.getValueParityNone());
                }

                if (lSetParams)
                {
                    iSerialPort.setSerialPortParams(9600, iSerialPort.getValueDataBits8(), iSerialPort.getValueStopBits1(), iSerialPort.getValueParityNone());
                }

                // The streams are stored before the listener is registered, because the reader and
                // writer read and write through these holders.
                setInputStream(iSerialPort.getInputStream());
                setOutputStream(iSerialPort.getOutputStream());

                // notifyOnDataAvailable enables the data-available events, which are the only
                // events the reader evaluates.
                iSerialPort.addEventListener(new DanKeyReaderAddimatComReader(this));
                iSerialPort.notifyOnDataAvailable(true);
                iSerialPort.setDTR(true);
                iSerialPort.setRTS(true);

                // ST_OPEN is set only after all setup succeeded; the writer turns it into
                // ST_RUNNING after the boot delay.
                setState(ST_OPEN);
                new DanKeyReaderAddimatComWriter(this).start();
            }
            catch (DanPortInUseException e)
            {
            }
            catch (DanUnsupportedCommOperationException pEx)
            {
                System.err.println("Error: " + pEx.getMessage());
            }
            catch (Throwable pEx)
            {
                AdapterUtil.printStackTrace(pEx);
            }
        }
    }

    @Override
    public final synchronized void close()
    {
        // The driver is closed even when the port was never opened.
        getDriver().close();

        if (iSerialPort != null)
        {
            iSerialPort.close();
            // Clearing the reference makes a repeated close skip the port and streams and only set
            // the state again.
            iSerialPort = null;
            // Die Streams sind nicht mehr gültig; das Objekt sollte demnach weggeworfen werden
            setInputStream(null);
            setOutputStream(null);
        }
        // ST_CLOSED matches neither ST_RUNNING nor ST_DEV_FOUND, so the writer loop ends on its
        // next check.
        setState(ST_CLOSED);
    }

    @Override
    public final synchronized void closeOnShutdown()
    {
        // The driver's shutdown handling runs first; close() then also calls the driver's normal
        // close.
        getDriver().closeOnShutdown();
        close();
    }

    /** Dieses Objekt kann benutzt werden */
    protected boolean isActive()
    {
        return isState(ST_DEV_FOUND);
    }

    protected static final synchronized void sysError(String info)
    {
        // Every message carries the client name and a local timestamp so output from several
        // clients can be told apart.
        System.err.println("AddimatComm(" + sClientName + "), " + AdapterUtil.getTimestamp() + " (local), " + info);
    }

    protected long getLastValidKeyTime()
    {
        return iLastValidKeyTimeObj.getLastValidKeyTime();
    }

    protected void setLastValidKeyTime(long pLastValidKeyTime)
    {
        iLastValidKeyTimeObj.setLastValidKeyTime(pLastValidKeyTime);
    }

    protected boolean isState(int pState)
    {
        return iStateObj.isState(pState);
    }

    protected void setState(int pState)
    {
        iStateObj.setState(pState);
    }

    protected int getAction()
    {
        return iActionObj.getAction();
    }

    protected void setAction(int pAction)
    {
        iActionObj.setAction(pAction);
    }

    protected InputStream getInputStream()
    {
        return iInputStreamObj.getInputStream();
    }

    private void setInputStream(InputStream pInputStream)
    {
        iInputStreamObj.setInputStream(pInputStream);
    }

    protected OutputStream getOutputStream()
    {
        return iOutputStreamObj.getOutputStream();
    }

    private void setOutputStream(OutputStream pOutputStream)
    {
        iOutputStreamObj.setOutputStream(pOutputStream);
    }

    protected DanKeyReaderDriverDefault getDriver()
    {
        return iDriver;
    }

    protected DanKeyReaderPortReaderRunStatus getReaderStatus()
    {
        return iReaderStatus;
    }

    @Override
    public DanKeyReaderSchluessel getLastSendedKeyReaderSchluessel()
    {
        return getDriver().getLastSendedKeyReaderSchluessel();
    }

    @Override
    public DanKeyReaderStatus getLastSendedKeyReaderStatus()
    {
        return getDriver().getLastSendedKeyReaderStatus();
    }

    @Override
    public void resendLastKey()
    {
        getDriver().resendLastKey();
    }
}
