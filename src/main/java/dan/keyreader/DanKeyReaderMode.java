/*
 * Contract for one way of reaching a key reader: connecting from a background or polling thread,
 * reporting the last status and key, resending the key, closing, and reporting readiness.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

interface DanKeyReaderMode {

    void connectKeyReaderFromPollingThread(DanKeyReaderCommunicator pCommunicator);
    //aware:nicht non block da direkt oder indirekt von connectKeyReaderFromThread
    void connectKeyReaderFromThread(DanKeyReaderCommunicator pCommunicator);

    DanKeyReaderStatus getLastSendedStatus();
    DanKeyReaderSchluessel getLastSendedSchluessel();

    void resendLastKey();

    void close();
    void closeOnShutdown();

    boolean isReady();

}
