/*
 * Forwards every event unchanged to the DanKeyReaderImplementation given at construction and adds
 * no logic of its own. The protected constructor limits creation to this package and subclasses. A
 * null reader would make each fire method throw a NullPointerException.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

/**
 * Leitet alle Events an die DanKeyReaderImplementation weiter
 */
public class DanKeyReaderCommunicatorDefault implements DanKeyReaderCommunicator {

  private DanKeyReaderImplementation iKeyReader;

  /**
   * Konstruktor
   */
  protected DanKeyReaderCommunicatorDefault(
    DanKeyReaderImplementation pKeyReader
  ) {
    iKeyReader = pKeyReader;
  }

  public void fireFehlerEvent(DanKeyReaderFehler pFehler) {
    iKeyReader.fireFehlerEvent(pFehler);
  }

  public void fireStatusEvent(
    DanKeyReaderStatus pStatus
  ) {
    iKeyReader.fireStatusEvent(pStatus);
  }

  public void fireSchluesselAktivEvent(DanKeyReaderSchluessel pSchluessel) {
    iKeyReader.fireSchluesselAktivEvent(pSchluessel);
  }

  public void fireSchluesselDeaktivEvent() {
    iKeyReader.fireSchluesselDeaktivEvent();
  }
}
