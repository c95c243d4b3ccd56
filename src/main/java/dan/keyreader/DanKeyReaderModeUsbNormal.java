/*
 * Mode that opens the reader through a USB port built with the given library factory under the
 * local host name, first closing any earlier port, and reports RUNNING or NOT_FOUND_OR_IN_USE
 * depending on whether a port came back.
 */
package dan.keyreader;

import dan.keyreader.addimat.usb.DanKeyReaderAddimatUsbPort;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.util.AdapterUtil;

class DanKeyReaderModeUsbNormal extends DanKeyReaderModeKeyDriver {

    private DanCommPortFactory iFactory;

    public DanKeyReaderModeUsbNormal(DanCommPortFactory pFactory) {
        super();
        iFactory = pFactory;
    }

    @Override
    public void connectKeyReaderFromThread(DanKeyReaderCommunicator pCommunicator) {
        if (iPort != null) {
            iPort.close();
            iPort = null;
        }
        iPort = DanKeyReaderAddimatUsbPort.getAddimatUsb(iFactory, AdapterUtil.getLocalHost(), pCommunicator);
        if (iPort != null) {
            pCommunicator.fireStatusEvent(DanKeyReaderStatus.RUNNING);
        } else {
            pCommunicator.fireStatusEvent(DanKeyReaderStatus.NOT_FOUND_OR_IN_USE);
        }
    }

    /**
     * Ready exactly when a port is open, so after a failed connect the polling thread's ready wait
     * runs its full length.
     */
    @Override
    public boolean isReady() {
        return iPort != null;
    }

}
