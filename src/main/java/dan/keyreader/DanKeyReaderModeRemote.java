/*
 * Mode that reaches the key reader over the network under a client name. It waits for the
 * connection's first status and, when that status is not RUNNING and the old client check is
 * enabled, reconnects through the old adapter. Readiness is kept apart from the port, so a port
 * can exist while the mode reports not ready.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.remote.DanKeyReaderRemoteConnection;
import dan.keyreader.remote.DanKeyReaderRemoteConnectionOldAdapter;
import dan.keyreader.util.KeyReaderProperties;
import dan.util.AdapterUtil;

import java.util.concurrent.atomic.AtomicBoolean;

class DanKeyReaderModeRemote extends DanKeyReaderModeKeyDriver {

    /**
     * Atomic because the polling thread reads it through isReady while a connect may be setting it
     * on another thread.
     */
    private AtomicBoolean iReady = new AtomicBoolean();

    public DanKeyReaderModeRemote() {
        super();
    }

    @Override
    public void connectKeyReaderFromThread(DanKeyReaderCommunicator pCommunicator) {
        if (iPort != null) {
            iPort.close();
            iPort = null;
        }
        // The client name comes from the system property first, then the environment variable,
        // then the local host name.
        String lClientName = System.getProperty("clientname");
        if (lClientName == null) {
            lClientName = System.getenv("clientname");
        }
        if (lClientName == null) {
            lClientName = AdapterUtil.getLocalHost();
        }
        iPort = DanKeyReaderRemoteConnection.getRemoteConnection(lClientName, KeyReaderProperties.getInstance().getNetworkPort(), pCommunicator);
        // Blocks, checking every 200 ms, until the connection has reported its first status, so
        // the check below sees a real status.
        while (iPort.getLastSendedKeyReaderStatus() == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException pEx) {
                AdapterUtil.printStackTrace(pEx);
            }
        }
        // Without RUNNING, retries with the old adapter only if the old client check is enabled;
        // otherwise the mode is not ready.
        if (iPort.getLastSendedKeyReaderStatus() != DanKeyReaderStatus.RUNNING) {
            iReady.set(false);
            if (KeyReaderProperties.getInstance().getOldClientCheck().hasOldClientCheck()) {
                iPort.close();
                iPort = null;
                iPort = DanKeyReaderRemoteConnectionOldAdapter.getRemoteConnection(lClientName, KeyReaderProperties.getInstance().getNetworkPort(), pCommunicator);
                while (iPort.getLastSendedKeyReaderStatus() == null) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException pEx) {
                        AdapterUtil.printStackTrace(pEx);
                    }
                }
                // After the old adapter has reported any first status, the mode counts as ready,
                // whatever that status is.
                iReady.set(true);
            }
        } else {
            iReady.set(true);
        }
    }

    @Override
    protected DanKeyReaderStatus getLastSendedStatusDefault() {
        // Without a port the fallback is KEIN, a status the polling thread does not reconnect on.
        return DanKeyReaderStatus.KEIN;
    }

    @Override
    public boolean isReady() {
        return iReady.get();
    }

}
