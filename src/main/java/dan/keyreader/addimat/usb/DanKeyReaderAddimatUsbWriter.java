/*
 * Polls the reader for its status on a separate thread started by the port: every 500 ms it writes
 * the status request '1' while the status stays RUNNING. When the status changes, the loop simply
 * ends. Any exception, including a write after the streams were closed, sets the status to error
 * and closes the port.
 */
package dan.keyreader.addimat.usb;

import dan.keyreader.addimat.general.DanKeyReaderAddimatGeneralWriter;
import dan.keyreader.events.DanKeyReaderStatus;

public class DanKeyReaderAddimatUsbWriter extends DanKeyReaderAddimatGeneralWriter {
    private DanKeyReaderAddimatUsbPort iDanKeyReaderAddimatUsbPort;

    public DanKeyReaderAddimatUsbWriter(DanKeyReaderAddimatUsbPort pDanKeyReaderAddimatUsbPort) {
        super("USB");
        iDanKeyReaderAddimatUsbPort = pDanKeyReaderAddimatUsbPort;
    }

    @Override
    public void runInternal() {
        try {
            while (iDanKeyReaderAddimatUsbPort.getLastSendedKeyReaderStatus() == DanKeyReaderStatus.RUNNING) {
                Thread.sleep(500);
                iDanKeyReaderAddimatUsbPort.getOutputStream().write('1'); // Request Status.
            }
        }
        catch (Exception pEx) {
            // Closing here also removes the shutdown hook and detaches the port, so the reader
            // ignores later events.
            iDanKeyReaderAddimatUsbPort.getDriver().statusError();
            iDanKeyReaderAddimatUsbPort.close();
        }
    }
}
