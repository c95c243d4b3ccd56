/*
 * Singleton key reader that picks one connection mode from the properties, connects it on a
 * background thread, and passes the mode's status, error and key events on to registered
 * listeners. A small state machine in iStatusPolling ties this together: opening the login mask
 * moves it from WAITING to SEARCHING or AKTIVE and starts a polling thread, a RUNNING status
 * promotes SEARCHING to AKTIVE, and a key moves AKTIVE to KEY_LOGIN. The polling thread reconnects
 * the mode until REQUEST_STOP, whenever the mode's last status does not rule a reconnect out. Mode
 * events reach the fire methods through a decorator that replays them on the Swing event dispatch
 * thread.
 */
package dan.keyreader;

import dan.keyreader.comm.DanCommPortAbstractFactory;
import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderListener;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.KeyReaderProperties;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.util.ArrayList;

public class DanKeyReaderImplementation implements DanKeyReader {

    /**
     * Static, so it is shared by every instance; holding it around a mode connect keeps the
     * startup connect and the polling thread's reconnects from running at the same time.
     */
    private static final Object SYNCHRONIZE_CONNECT = new Object();

    private static DanKeyReaderImplementation sDanKeyReader;

    /**
     * Read once at construction; when true, the polling thread first waits for the mode to report
     * ready before it checks whether to reconnect.
     */
    private final boolean iKeyReadingThreadingChange2 = KeyReaderProperties.getInstance().getKeyThreadingChange2();

    private enum STATUS {
        WAITING("Waiting"),
        SEARCHING("Searching"),
        AKTIVE("Aktive"),
        KEY_LOGIN("KeyLogin"),
        REQUEST_STOP("RequestStop");

        private String iDisplay;

        private STATUS(String pDisplay) {
            iDisplay = pDisplay;
        }

        public String toString() {
            return iDisplay;
        }

    }

    private AktivePollingOnKeyReader iLogin;

    private ArrayList<DanKeyReaderListener> iListenerList = new ArrayList<>();
    protected DanKeyReaderMode iMode;

    /**
     * Read and written only through the synchronized getter and setter, because the polling
     * thread, the event dispatch thread and callers of the login-mask methods all touch it.
     */
    private STATUS iStatusPolling;

    private boolean iMute;

    /**
     * Starts as null, so the first status event always gets through; later ones get through only
     * when they differ from this one.
     */
    private DanKeyReaderStatus iLastSendedStatus;

    protected DanKeyReaderMode getALT() {
        return new DanKeyReaderModeCom(DanCommPortAbstractFactory.getInstance().getRXTX());
    }

    protected DanKeyReaderMode getKEINE() {
        return new DanKeyReaderModeKein();
    }

    protected DanKeyReaderMode getADDIMAT_COM_RXTX() {
        return new DanKeyReaderModeCom(DanCommPortAbstractFactory.getInstance().getRXTX());
    }

    protected DanKeyReaderMode getADDIMAT_COM_JAVACOMM() {
        return new DanKeyReaderModeCom(DanCommPortAbstractFactory.getInstance().getJavaComm());
    }

    protected DanKeyReaderMode getADDIMAT_USB_RXTX() {
        return new DanKeyReaderModeUsbNormal(DanCommPortAbstractFactory.getInstance().getRXTX());
    }

    protected DanKeyReaderMode getADDIMAT_USB_JAVACOMM() {
        return new DanKeyReaderModeUsbNormal(DanCommPortAbstractFactory.getInstance().getJavaComm());
    }

    protected DanKeyReaderMode getREMOTE() {
        return new DanKeyReaderModeRemote();
    }

    /**
     * The first call builds the reader and starts its connect on a new thread before returning, so
     * it returns without waiting for that connect; later calls return the same object.
     */
    public static DanKeyReaderImplementation getInstance() {
        if (sDanKeyReader == null) {
            sDanKeyReader = new DanKeyReaderImplementation();
            sDanKeyReader.startKeyReader();
        }
        return sDanKeyReader;
    }

    private DanKeyReaderImplementation() {
        DanKeyReaderMode lMode;
        setMode(getALT());
        setStatusPolling(STATUS.WAITING);
        setMute(false);
        KeyReaderProperties lProp = KeyReaderProperties.getInstance();
        // An inactive port mode selects the mode that only reports KEIN; for serial and USB any
        // library other than RXTX falls back to JavaComm, and any port type other than serial or
        // USB uses the remote mode.
        if (lProp.getPortMode().isAktive()) {
            if (lProp.getPortType().isSerial()) {
                if (lProp.getPortLib().isRXTX()) {
                    lMode = getADDIMAT_COM_RXTX();
                } else if (lProp.getPortLib().isJavaCom()) {
                    lMode = getADDIMAT_COM_JAVACOMM();
                } else {
                    lMode = getADDIMAT_COM_JAVACOMM();
                }
            } else if (lProp.getPortType().isUSB()) {
                if (lProp.getPortLib().isRXTX()) {
                    lMode = getADDIMAT_USB_RXTX();
                } else if (lProp.getPortLib().isJavaCom()) {
                    lMode = getADDIMAT_USB_JAVACOMM();
                } else {
                    lMode = getADDIMAT_USB_JAVACOMM();
                }
            } else if (lProp.getPortType().isRemote()) {
                lMode = getREMOTE();
            } else {
                lMode = getREMOTE();
            }
        } else {
            lMode = getKEINE();
        }
        setMode(lMode);
    }

    private void startKeyReader() {
        connectKeyReader();
    }

    public void fireFehlerEvent(DanKeyReaderFehler pFehler) {
        if (isMute()) {
            return;
        }
        for (DanKeyReaderListener lListener : getListenerList()) {
            lListener.fehler(pFehler);
        }
    }

    public void fireStatusEvent(DanKeyReaderStatus pStatus) {
        if (isMute()) {
            return;
        }
        // Reference comparison, so the same status fired twice in a row reaches listeners once:
        // RUNNING then RUNNING gives a single status call.
        if (getLastSendedStatus() == pStatus) {
            return;
        }
        setLastSendedStatus(pStatus);
        // Only promotes SEARCHING; a RUNNING that arrives while WAITING leaves the polling state
        // alone but is still remembered above, and activateLoginMask later reads it.
        if (pStatus == DanKeyReaderStatus.RUNNING) {
            changeStatus(STATUS.SEARCHING, STATUS.AKTIVE);
        }
        for (DanKeyReaderListener lListener : getListenerList()) {
            lListener.status(pStatus);
        }
    }

    public void fireSchluesselAktivEvent(DanKeyReaderSchluessel pSchluessel) {
        if (isMute()) {
            return;
        }
        // A key reaches listeners only when the state is AKTIVE; the switch to KEY_LOGIN then
        // drops further keys until a deactivate event returns the state to AKTIVE.
        if (changeStatus(STATUS.AKTIVE, STATUS.KEY_LOGIN)) {
            for (DanKeyReaderListener lListener : getListenerList()) {
                lListener.schluesselAktiv(pSchluessel);
            }
        }
    }

    public void fireSchluesselDeaktivEvent() {
        if (isMute()) {
            return;
        }
        changeStatus(STATUS.KEY_LOGIN, STATUS.AKTIVE);
        for (DanKeyReaderListener lListener : getListenerList()) {
            lListener.schluesselDeaktiv();
        }
    }

    /**
     * Runs from activateLoginMask until a stop request, retrying the connect whenever the mode's
     * last status is not INITIALISING, RUNNING, KEIN or TIMEOUT.
     */
    class AktivePollingOnKeyReader extends DanRunnableAdapterUtil {

        public AktivePollingOnKeyReader() {
            super("Aktive polling on key reader");
        }

        public void runInternal() {
            // The state is re-read through the synchronized getter on each pass, so a REQUEST_STOP
            // set by deactivateLoginMask ends the loop after the current pass.
            while (getStatusPolling() != STATUS.REQUEST_STOP) {
                DanKeyReaderMode lMode = getMode();
                if (lMode != null) {
                    boolean lReady = true;
                    if (iKeyReadingThreadingChange2) {
                        // With threading change 2, waits up to about 17 checks of 250 ms (roughly
                        // 4 s) for the mode to become ready, then goes on to the reconnect check.
                        for (int i = 0; !lMode.isReady(); i++) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                            }
                            if (i >= 16) {
                                break;
                            }
                        }
                    }
                    // Holding the connect lock across the check, the wait and the reconnect keeps
                    // connectKeyReaderFromThread from running in between; the 200 ms pause in the
                    // else branch is taken under this lock too.
                    synchronized(SYNCHRONIZE_CONNECT) {
                        DanKeyReaderStatus lStatus = lMode.getLastSendedStatus();
                        if (lStatus == DanKeyReaderStatus.INITIALISING ||
                            lStatus == DanKeyReaderStatus.RUNNING ||
                            lStatus == DanKeyReaderStatus.KEIN ||
                            lStatus == DanKeyReaderStatus.TIMEOUT)
                        {
                            lReady = false;
                        }
                        // Before reconnecting, the state is set to SEARCHING and the thread waits
                        // up to 20 × 100 ms = 2 s, checking every 100 ms for a stop request.
                        if (lReady) {
                            setStatusPolling(STATUS.SEARCHING);
                            for (int i = 0; i < 20; i++) {
                                if (getStatusPolling() == STATUS.REQUEST_STOP) {
                                    break;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException pEx) {
                                    AdapterUtil.printStackTrace(pEx);
                                }
                            }
                            // Reconnects only if nothing changed the state during the wait, such
                            // as a stop request or a RUNNING status promoting it to AKTIVE.
                            if (getStatusPolling() == STATUS.SEARCHING) {
                                lMode.connectKeyReaderFromPollingThread(new DanKeyReaderCommunicatorEventsToSwingThread(new DanKeyReaderCommunicatorDefault(DanKeyReaderImplementation.this)));
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException pEx) {
                                AdapterUtil.printStackTrace(pEx);
                            }
                        }
                    }
                }
            }
            // Back in WAITING, activateLoginMask can start a fresh polling thread.
            iLogin = null;
            setStatusPolling(STATUS.WAITING);
        }

    }

    /**
     * Only acts from WAITING; any other state makes it return without change.
     */
    final synchronized public void activateLoginMask() {
        if (getStatusPolling() == STATUS.AKTIVE || getStatusPolling() == STATUS.KEY_LOGIN) {
            return;
        }
        if (getStatusPolling() != STATUS.WAITING) {
            return;
        }
        setMute(false);
        // A reader that already reported RUNNING before the mask opened is active at once.
        setStatusPolling(getLastSendedStatus() == DanKeyReaderStatus.RUNNING ? STATUS.AKTIVE : STATUS.SEARCHING);
        iLogin = new AktivePollingOnKeyReader();
        iLogin.start();
        DanKeyReaderMode lMode = getMode();
        if (lMode != null) {
            // If the mode already holds a key with a code, the mode is asked to send that key
            // again so the newly opened mask can receive it.
            DanKeyReaderSchluessel lKey = lMode.getLastSendedSchluessel();
            if (lKey != null && lKey.getKeyCode() != null) {
                lMode.resendLastKey();
            }
        }
    }

    /**
     * Ignored while a reader is active or a key is logged in; otherwise it only requests a stop,
     * which the polling thread acts on after its current pass.
     */
    final synchronized public void deactivateLoginMask() {
        if (getStatusPolling() == STATUS.KEY_LOGIN || getStatusPolling() == STATUS.AKTIVE) {
            return;
        }
        setStatusPolling(STATUS.REQUEST_STOP);
    }

    private void connectKeyReader() {
        DanRunnableAdapterUtil lThread = new DanRunnableAdapterUtil("DanKeyReaderImplementation: Connect from thread") {
            public void runInternal() {
                connectKeyReaderFromThread();
            }
        };
        lThread.start();
    }

    protected void connectKeyReaderFromThread() {
        synchronized (SYNCHRONIZE_CONNECT) {
            // Events from the mode go to the default communicator for this reader, wrapped so they
            // are delivered on the Swing event dispatch thread in firing order.
            getMode().connectKeyReaderFromThread(new DanKeyReaderCommunicatorEventsToSwingThread(new DanKeyReaderCommunicatorDefault(this)));
        }
    }

    /**
     * Returns a copy, so the fire methods loop outside the lock and a listener may add or remove
     * listeners during its callback.
     */
    private final synchronized ArrayList<DanKeyReaderListener> getListenerList() {
        return new ArrayList<>(iListenerList);
    }

    public final synchronized void addKeyReaderListener(DanKeyReaderListener pListener) {
        iListenerList.add(pListener);
    }

    public final synchronized void removeKeyReaderListener(DanKeyReaderListener pListener) {
        iListenerList.remove(pListener);
    }

    final protected synchronized STATUS getStatusPolling() {
        return iStatusPolling;
    }

    final protected synchronized void setStatusPolling(STATUS pStatus) {
        iStatusPolling = pStatus;
    }

    /**
     * Compare-and-set under the instance monitor: changes the state only if it equals
     * pConditionalStatus and reports whether it did, so changeStatus(AKTIVE, KEY_LOGIN) returns
     * false while SEARCHING.
     */
    protected final synchronized boolean changeStatus(STATUS pConditionalStatus, STATUS pChangeStatus) {
        if (getStatusPolling() == pConditionalStatus) {
            setStatusPolling(pChangeStatus);
            return true;
        }
        return false;
    }

    protected final synchronized DanKeyReaderMode getMode() {
        return iMode;
    }

    protected final synchronized void setMode(DanKeyReaderMode pMode) {
        iMode = pMode;
    }

    protected final synchronized DanKeyReaderStatus getLastSendedStatus() {
        return iLastSendedStatus;
    }

    protected final synchronized void setLastSendedStatus(DanKeyReaderStatus pLastSendedStatus) {
        iLastSendedStatus = pLastSendedStatus;
    }

    protected final synchronized boolean isMute() {
        return iMute;
    }

    protected final synchronized void setMute(boolean pMute) {
        iMute = pMute;
    }

}
