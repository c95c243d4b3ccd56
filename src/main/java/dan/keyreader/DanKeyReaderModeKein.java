/*
 * Mode used when the port mode is inactive: connecting only reports KEIN, there is never a last
 * key, nothing is opened or closed, and it always counts as ready.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

class DanKeyReaderModeKein extends DanKeyReaderModeDefault {

    public DanKeyReaderModeKein() {
        super();
    }

    @Override
    public void connectKeyReaderFromThread(DanKeyReaderCommunicator pCommunicator) {
        pCommunicator.fireStatusEvent(DanKeyReaderStatus.KEIN);
    }

    /**
     * Because KEIN is one of the statuses the polling thread treats as settled, that thread never
     * reconnects this mode.
     */
    @Override
    public DanKeyReaderStatus getLastSendedStatus() {
        return DanKeyReaderStatus.KEIN;
    }

    @Override
    public DanKeyReaderSchluessel getLastSendedSchluessel() {
        return null;
    }

    @Override
    public void resendLastKey() {
    }

    @Override
    public void close() {
    }

    @Override
    public void closeOnShutdown() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

}
