/*
 * Shared base for modes backed by one driver port: status, last key, resend and close all go to
 * iPort while it is set, and fall back to defaults when it is null.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.DanKeyReaderDriver;

abstract class DanKeyReaderModeKeyDriver extends DanKeyReaderModeDefault {

    protected DanKeyReaderDriver iPort = null;

    public DanKeyReaderModeKeyDriver() {
    }

    @Override
    public DanKeyReaderStatus getLastSendedStatus() {
        if (iPort != null) {
            return iPort.getLastSendedKeyReaderStatus();
        }
        // Without a port the fallback here is NOT_FOUND_OR_IN_USE, a status the polling thread
        // answers with a reconnect; subclasses may override it.
        return getLastSendedStatusDefault();
    }

    protected DanKeyReaderStatus getLastSendedStatusDefault() {
        return DanKeyReaderStatus.NOT_FOUND_OR_IN_USE;
    }

    @Override
    public DanKeyReaderSchluessel getLastSendedSchluessel() {
        if (iPort != null) {
            return iPort.getLastSendedKeyReaderSchluessel();
        }
        return null;
    }

    @Override
    public void resendLastKey() {
        if (iPort != null) {
            iPort.resendLastKey();
        }
    }

    @Override
    public void close() {
        // Clearing the field sends later calls to the defaults and makes a second close do
        // nothing.
        if (iPort != null) {
            iPort.close();
            iPort = null;
        }
    }

    @Override
    public void closeOnShutdown() {
        if (iPort != null) {
            iPort.closeOnShutdown();
            iPort = null;
        }
    }

}
