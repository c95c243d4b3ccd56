/*
 * Mode that opens the reader through a serial port built with the given library factory under the
 * local host name, then reports RUNNING if a port came back and NOT_FOUND_OR_IN_USE if not.
 */
package dan.keyreader;

import dan.keyreader.addimat.serial.DanKeyReaderAddimatComPort;
import dan.keyreader.comm.interfaces.DanCommPortFactory;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.util.AdapterUtil;

class DanKeyReaderModeCom extends DanKeyReaderModeKeyDriver {

    private DanCommPortFactory iFactory;

    public DanKeyReaderModeCom(DanCommPortFactory pFactory) {
        super();
        iFactory = pFactory;
    }

    @Override
    public void connectKeyReaderFromThread(DanKeyReaderCommunicator pCommunicator) {
        // Drops any port from an earlier connect first, so a reconnect starts from a closed state.
        close();
        iPort = DanKeyReaderAddimatComPort.getAddimatComm(iFactory, AdapterUtil.getLocalHost(), pCommunicator);
        if (iPort != null) {
            pCommunicator.fireStatusEvent(DanKeyReaderStatus.RUNNING );
        } else {
            pCommunicator.fireStatusEvent(DanKeyReaderStatus.NOT_FOUND_OR_IN_USE);
        }
    }

    /**
     * Ready exactly when a port is open.
     */
    @Override
    public boolean isReady() {
        return iPort != null;
    }

}
