/*
 * By default a reconnect from the polling thread runs the same code as a background connect.
 */
package dan.keyreader;

abstract class DanKeyReaderModeDefault implements DanKeyReaderMode {

    @Override
    public void connectKeyReaderFromPollingThread(DanKeyReaderCommunicator pCommunicator) {
        connectKeyReaderFromThread(pCommunicator);
    }

}
