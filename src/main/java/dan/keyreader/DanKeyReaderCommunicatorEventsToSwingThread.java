package dan.keyreader;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.util.DanRunnableAdapterUtil;

import java.awt.EventQueue;

/**
 * Decorator that hands every event to the wrapped communicator on the Swing event dispatch thread
 * instead of the caller's thread, so a mode's connect code never runs listener work itself. The
 * events are delivered one after the other, in the order they were fired.
 */
public class DanKeyReaderCommunicatorEventsToSwingThread implements DanKeyReaderCommunicator {

    protected DanKeyReaderCommunicator iOriginalKeyReaderCommunicator;

    public DanKeyReaderCommunicatorEventsToSwingThread(DanKeyReaderCommunicator pOriginalKeyReaderCommunicator) {
        iOriginalKeyReaderCommunicator = pOriginalKeyReaderCommunicator;
    }

    public void fireFehlerEvent(DanKeyReaderFehler pFehler) {
        EventQueue.invokeLater(new DanFireFehler(pFehler, "fireFehlerEvent()"));
    }

    /**
     * Carries one error event to the wrapped communicator; the message passed to super names the
     * originating method.
     */
    private class DanFireFehler extends DanRunnableAdapterUtil {

        private DanKeyReaderFehler iFehler;

        public DanFireFehler(DanKeyReaderFehler pFehler, String pMessage) {
            super(pMessage);
            iFehler = pFehler;
        }

        public void runInternal() {
            iOriginalKeyReaderCommunicator.fireFehlerEvent(iFehler);
        }

    }

    public void fireSchluesselAktivEvent(DanKeyReaderSchluessel pSchluessel) {
        EventQueue.invokeLater(new DanSchluesselAktiv(pSchluessel, "fireSchluesselAktivEvent()"));
    }

    private class DanSchluesselAktiv extends DanRunnableAdapterUtil {

        private DanKeyReaderSchluessel iSchluessel;

        public DanSchluesselAktiv(DanKeyReaderSchluessel pSchluessel, String pMessage) {
            super(pMessage);
            iSchluessel = pSchluessel;
        }

        public void runInternal() {
            iOriginalKeyReaderCommunicator.fireSchluesselAktivEvent(iSchluessel);
        }

    }

    /**
     * Has no payload, so the runnable only needs the message for its error output.
     */
    public void fireSchluesselDeaktivEvent() {
        EventQueue.invokeLater(new DanSchluesselDeaktiv("fireSchluesselDeaktivEvent()"));
    }

    private class DanSchluesselDeaktiv extends DanRunnableAdapterUtil {

        public DanSchluesselDeaktiv(String pMessage) {
            super(pMessage);
        }

        public void runInternal() {
            iOriginalKeyReaderCommunicator.fireSchluesselDeaktivEvent();
        }

    }

    public void fireStatusEvent(DanKeyReaderStatus pStatus) {
        EventQueue.invokeLater(new DanStatus(pStatus, "fireStatusEvent()"));
    }

    private class DanStatus extends DanRunnableAdapterUtil {

        private DanKeyReaderStatus iStatus;

        public DanStatus(DanKeyReaderStatus pStatus, String pMessage) {
            super(pMessage);
            iStatus = pStatus;
        }

        public void runInternal() {
            iOriginalKeyReaderCommunicator.fireStatusEvent(iStatus);
        }

    }

}
