/*
 * Callback interface for raising key reader events: errors, status changes, and a key becoming
 * active or inactive.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

public interface DanKeyReaderCommunicator {

  public void fireFehlerEvent(DanKeyReaderFehler pFehler);

  public void fireStatusEvent(
    DanKeyReaderStatus pStatus
  );

  public void fireSchluesselAktivEvent(DanKeyReaderSchluessel pSchluessel);

  public void fireSchluesselDeaktivEvent();
}
