/*
 * Evaluates data events from the key reader and passes found key codes to setKeyCode of the base
 * class. While the writer waits for an answer (ACT_WAITFOR_SN), the callback waits until exactly 9
 * bytes are buffered and parses them as a binary frame. Otherwise it drains all buffered bytes and
 * tries the text format first and then the binary frame. A valid binary frame updates the last
 * valid key time and promotes ST_RUNNING to ST_DEV_FOUND, which is what the port search checks.
 * Each step writes a trace into the shared reader status, which the writer prints on a timeout.
 */
package dan.keyreader.addimat.serial;

import dan.keyreader.addimat.general.DanKeyReaderAddimatGeneralNullDelay;
import dan.keyreader.comm.interfaces.DanCommSerialPortEvent;
import dan.util.AdapterUtil;

import java.io.IOException;

public class DanKeyReaderAddimatComReader extends DanKeyReaderAddimatGeneralNullDelay
{
    private DanKeyReaderAddimatComPort iDanKeyReaderAddimatComPort;

    public DanKeyReaderAddimatComReader(DanKeyReaderAddimatComPort pDanKeyReaderAddimatComPort)
    {
        // The base class gets the driver and the reader status shared with the port, so the writer
        // can print this trace.
        super(pDanKeyReaderAddimatComPort.getDriver(), pDanKeyReaderAddimatComPort.getReaderStatus());
        iDanKeyReaderAddimatComPort = pDanKeyReaderAddimatComPort;
    }

    @Override
    public synchronized void serialEvent(DanCommSerialPortEvent event)
    {
        try
        {
            // The trace is reset per event, so a printed status shows only the steps of the latest
            // event.
            clearReaderStatus();
            setReaderStatus("serialEvent(): start");
            // The driver is told the reader is running on every event, before any data is
            // examined.
            iDanKeyReaderAddimatComPort.getDriver().statusRunning();
            setReaderStatus("serialEvent(): fired: getDriver().statusRunning()");
    
            byte[] lBuffer;
            int lNumBytes;
            // Message from Keyreader recived
            if (event.isEventDataAvailable())
            {
                // The available count alone chooses the branch below.
                lNumBytes = iDanKeyReaderAddimatComPort.getInputStream().available();
                setReaderStatus("serialEvent(): bytes available: " + lNumBytes);

                // Neue Daten abgefragt, wenn wir nicht genug
                // für ganze Nachricht von bis zu 9 Byte haben
                if (iDanKeyReaderAddimatComPort.getAction() == DanKeyReaderAddimatComPort.ACT_WAITFOR_SN && lNumBytes < 9)
                {
                    // With fewer than 9 bytes nothing is read; the bytes stay buffered and a later
                    // event sees the larger count.
                    setReaderStatus("serialEvent(): warted auf mehr");
                }
                // Neue Daten abgefragt, wenn wir genug für ganze Nachricht von bis zu 9 Byte haben
                else if (iDanKeyReaderAddimatComPort.getAction() == DanKeyReaderAddimatComPort.ACT_WAITFOR_SN && lNumBytes == 9)
                {
                    setReaderStatus("serialEvent(): genug f\u00fcr bericht");
                    lBuffer = new byte[lNumBytes];
                    // The return value of read is not checked; the buffer is parsed as if all 9
                    // bytes arrived.
                    iDanKeyReaderAddimatComPort.getInputStream().read(lBuffer, 0, lNumBytes);
                    setReaderStatus("serialEvent(): Bericht gelesen");
    
                    DanKeyReaderKeyCode lCode = extractKeyCode(lBuffer);
                    if (lCode != null)
                    {
                        setKeyCode(lCode.getCode());
                        setReaderStatus("serialEvent(): Key gesetzt");
                    }
                    // The action is reset even when the frame was invalid, so the next request
                    // starts clean.
                    iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_OFF);
                }
    
                // Sonst alles Vorhandene lesen und auswerten
                else
                {
                    // Reached for any count when no request is pending, or for more than 9 bytes
                    // while waiting, e.g. 10 bytes with ACT_WAITFOR_SN; everything buffered is
                    // consumed.
                    setReaderStatus("serialEvent(): zu viele bytes");
                    // We read everything.
                    lBuffer = new byte[lNumBytes];
                    iDanKeyReaderAddimatComPort.getInputStream().read(lBuffer, 0, lNumBytes);
                    setReaderStatus("serialEvent(): zu viele bytes: " + lNumBytes + ": " + new String(lBuffer));
                    // The text format is tried first; the binary fallback only looks at the first
                    // 9 bytes.
                    DanKeyReaderKeyCode lCode = extractKeyCodeStandard(lBuffer);
                    if (lCode != null)
                    {
                        setKeyCode(lCode.getCode());
                    }
                    else
                    {
                        lCode = extractKeyCode(lBuffer);
                        if (lCode != null)
                        {
                            setKeyCode(lCode.getCode());
                        }
                    }
                    iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_OFF);
                }
                setReaderStatus("serialEvent(): Fertig mit data abhandling");
            }
            else
            {
                setReaderStatus("serialEvent(): unexpected serial event.");
            }
        }
        catch (IOException e)
        {
            setReaderStatus("serialEvent(): Exception: " + e.getMessage());
            // Fehler, daher zurück in den Suchzustand
            if (iDanKeyReaderAddimatComPort.isState(DanKeyReaderAddimatComPort.ST_DEV_FOUND))
            {
                // An IO error demotes ST_DEV_FOUND to ST_RUNNING, so the writer keeps polling and
                // its timeout checks pause until a valid frame arrives.
                iDanKeyReaderAddimatComPort.setState(DanKeyReaderAddimatComPort.ST_RUNNING);
                DanKeyReaderAddimatComPort.sysError("serialEvent() - " + e);
            }
            setKeyCode(null);
            iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_OFF);
        }
        catch (Throwable pEx)
        {
            try
            {
                setReaderStatus("serialEvent(): Throwable: " + pEx.getMessage());
                AdapterUtil.printStackTrace(pEx);
            }
            catch (Throwable e)
            {
                return;
            }
            finally
            {
                // The finally block runs even after the return above, so any error other than
                // IOException ends the JVM.
                System.exit(-1);
            }
        }
    }

    /** Reads bytes and returns DanKeyReaderKeyCode or NULL */
    private DanKeyReaderKeyCode extractKeyCode(byte[] pBuffer)
    {
        setReaderStatus("extractKeyCode(): start reading bytes");
        // Frame layout: byte 0 is 2, bytes 1 to 6 hold the key, byte 7 is 3, byte 8 is the XOR of
        // bytes 1 to 6. Longer buffers pass, and only the first 9 bytes are checked.
        if (pBuffer.length < 9 || pBuffer[0] != (byte) 2 || pBuffer[7] != (byte) 3)
        {
            setReaderStatus("extractKeyCode(): no correct key");
            return null;
        }
        // else -> richtiger Key gefunden
    
        byte[] keyCode = new byte[6];
        byte b = 0;
        byte crc = 0;
        boolean anyGreater0 = false;
        for (int i = 0; i < 6; i++)
        {
            b = pBuffer[i + 1];
            keyCode[i] = b;
            // Example: key bytes 01 02 03 00 00 00 give 01^02=03, 03^03=00, so byte 8 must be 00.
            crc ^= b;
            // A frame with only zero bytes is reported as "no key".
            if (b != 0)
            {
                anyGreater0 = true;
            }
        }
    
        if (crc != pBuffer[8])
        {
            setReaderStatus("extractKeyCode(): bad crc");
            return null;
        }
    
        // An all-zero frame also counts as a valid answer, so a reader without a key keeps the
        // device marked as found.
        iDanKeyReaderAddimatComPort.setLastValidKeyTime(System.currentTimeMillis());
        // Only ST_RUNNING is promoted; ST_OPEN, ST_CLOSED and ST_UNKNOWN stay unchanged.
        if (iDanKeyReaderAddimatComPort.isState(DanKeyReaderAddimatComPort.ST_RUNNING))
        {
            // only change status after result
            iDanKeyReaderAddimatComPort.setState(DanKeyReaderAddimatComPort.ST_DEV_FOUND);
        }
    
        setReaderStatus("extractKeyCode(): key found");
        // A null code tells setKeyCode that no key is present.
        return new DanKeyReaderKeyCode(anyGreater0 ? keyCode : null);
    }

    /**
     * Wertet Daten im Textformat aus: "67" + Key als Hex + "01OUT" liefert den Key, Daten beginnend mit "OUT"
     * liefern einen leeren Key, alles andere NULL.
     */
    private DanKeyReaderKeyCode extractKeyCodeStandard(byte[] pKey)
    {
        // Decoded with the platform default charset.
        String lString = new String(pKey);

        boolean lStartsWith67 = false;
        boolean lStartsWithOut = false;
        boolean lHasEnd = false;
        int lIndex = -1;
        lStartsWith67 = lString.startsWith("67");
        lStartsWithOut = lString.startsWith("OUT");
        lIndex = lString.indexOf("01OUT");
        // Requires the marker after position 0, so a buffer starting with "01OUT" has no end.
        lHasEnd = lIndex > 0;

        if (lStartsWith67 && lHasEnd)
        { // Daten zum Key sind fertig angekommen:
            // 54 and 55 are the ASCII codes of '6' and '7', the same condition as lStartsWith67.
            if (pKey[0] != 54 || pKey[1] != 55)
            { // Key beginnt nicht mit 67
                return null;
            }
            else
            { // Key beginnt mit 67
                // The hex text between the prefix and the marker, e.g. "67A1B201OUT" gives index 6
                // and key "A1B2".
                String lKey = lString.substring(2, lIndex);
                try
                {
                    byte[] lNewCode = AdapterUtil.toByteArrayFromHexString(lKey);
                    iDanKeyReaderAddimatComPort.setLastValidKeyTime(System.currentTimeMillis());
                    return new DanKeyReaderKeyCode(lNewCode);
                }
                catch (NumberFormatException pEx)
                {
                    // Invalid hex yields null, so the caller falls back to the binary frame
                    // parser.
                    return null;
                }
            }
        }
        else if (lStartsWithOut)
        {
            // Text answers update the last valid time but never promote the state to ST_DEV_FOUND.
            iDanKeyReaderAddimatComPort.setLastValidKeyTime(System.currentTimeMillis());
            return new DanKeyReaderKeyCode(null);
        }
        else
        {
            return null;
        }
    }

    /**
     * Carries the key bytes, or null for an answer that reports no key.
     */
    class DanKeyReaderKeyCode
    {
        private final byte[] iCode;

        public DanKeyReaderKeyCode(byte[] pCode)
        {
            iCode = pCode;
        }

        public byte[] getCode()
        {
            return iCode;
        }
    }
}
