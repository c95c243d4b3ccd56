/*
 * Handles data-available events from the serial port by reading every byte currently available,
 * decoding a key and passing it to the base class's setKeyCode. A read of exactly 9 bytes is
 * treated as a framed reply and also marks the driver RUNNING; any other length is parsed as text.
 * An IOException passes a null key, while any other Throwable ends the JVM.
 */
package dan.keyreader.addimat.usb;

import dan.keyreader.addimat.general.DanKeyReaderAddimatGeneralNullDelay;
import dan.keyreader.comm.interfaces.DanCommSerialPortEvent;
import dan.util.AdapterUtil;

import java.io.IOException;

public class DanKeyReaderAddimatUsbReader extends DanKeyReaderAddimatGeneralNullDelay {
    private DanKeyReaderAddimatUsbPort iDanKeyReaderAddimatUsbPort;
    
    public DanKeyReaderAddimatUsbReader(DanKeyReaderAddimatUsbPort pDanKeyReaderAddimatUsbPort) {
        // Uses the port's own driver, so status changes and keys reach the same driver that the
        // port and the writer query.
        super(pDanKeyReaderAddimatUsbPort.getDriver(), null);
        iDanKeyReaderAddimatUsbPort = pDanKeyReaderAddimatUsbPort;
    }
    
    @Override
    public synchronized void serialEvent(DanCommSerialPortEvent event) {
        // Events that arrive after close or the shutdown hook has detached the port are ignored.
        if (iDanKeyReaderAddimatUsbPort.getSerialPort() == null) {
            return;
        }

        try {
            if (event.isEventDataAvailable()) {
                // The buffer is sized from the available count; with 0 bytes the buffer is empty
                // and the text parse returns null.
                int availableBytes = iDanKeyReaderAddimatUsbPort.getInputStream().available();
                byte[] lBuffer = new byte[availableBytes];
                iDanKeyReaderAddimatUsbPort.getInputStream().read(lBuffer, 0, availableBytes);

                byte[] lKeyCode;
                // RUNNING is set for any 9-byte read, even when the frame check then yields null.
                if (lBuffer.length == 9) {
                    iDanKeyReaderAddimatUsbPort.getDriver().statusRunning();
                    lKeyCode = extractKeyCodeEnq1(lBuffer);
                }
                else {
                    lKeyCode = extractKeyCodeStandard(lBuffer);
                }
                setKeyCode(lKeyCode);
            }
        }
        catch (IOException e) {
            setKeyCode(null);
        }
        catch (Throwable pEx) {
            try {
                System.err.println("DanKeyReaderAddimatUsbPort.serialEvent() Application wird geschlossen: " + pEx.getMessage());
                AdapterUtil.printStackTrace(pEx);
            }
            catch (Throwable th) {
                // Egal...
            }
            finally {
                // Any Throwable other than an IOException ends the whole JVM with status -1.
                System.exit(-1);
            }
        }
    }

    /**
     * The key is the hex text from offset 2 up to "01OUT"; with no marker, or the marker at offset
     * 0 or 1, the result is null.
     */
    private byte[] extractKeyCodeStandard(byte[] pKey) {
        // Decodes the bytes with the platform default charset.
        String lString = new String(pKey);
        int lIndex = lString.indexOf("01OUT");
        // For example, "AB12F001OUT" has the marker at 6, so "12F0" is converted from hex.
        if (lIndex > 1) {
            String lKey = lString.substring(2, lIndex);
            return AdapterUtil.toByteArrayFromHexString(lKey);
        }
        return null;
    }

    /**
     * Frame layout: byte 0 is 02, bytes 1 to 6 hold the key, byte 7 is 03 and byte 8 is the XOR of
     * the key bytes. A bad frame, or a key of only zero bytes, yields null.
     */
    private byte[] extractKeyCodeEnq1(byte[] pBuffer) {
        if (pBuffer.length != 9 || pBuffer[0] != (byte) 02 || pBuffer[7] != (byte) 03) {
            return null;
        }

        byte[] keyCode = new byte[6];
        // The checksum is the XOR of the six key bytes; for example, 01 02 03 00 00 00 gives 00.
        byte b = 0, crc = 0;
        boolean anyGreater0 = false;
        for (int i = 0; i < 6; i++) {
            b = pBuffer[i + 1];
            keyCode[i] = b;
            crc ^= b;
            if (b != 0) {
                anyGreater0 = true;
            }
        }
        if (crc != pBuffer[8]) {
            return null;
        }
        return anyGreater0 ? keyCode : null;
    }
}
