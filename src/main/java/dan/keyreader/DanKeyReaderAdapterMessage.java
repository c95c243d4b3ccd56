/*
 * Network message that wraps raw bytes and may carry a decoded key or status. Each constructor
 * sets at most one flag, so hasKey and hasStatus are never both true. A flag can be true while its
 * value is null, which means no key or no status.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.network.DanNetworkMessageDefault;

public class DanKeyReaderAdapterMessage extends DanNetworkMessageDefault {

  private boolean iHasKey = false;
  private DanKeyReaderSchluessel iKey;
  private boolean iHasStatus = false;
  private DanKeyReaderStatus iStatus;

  /**
   * Konstruktor
   */
  public DanKeyReaderAdapterMessage(
    byte[] pMessage
  ) {
    super(pMessage);
  }

  public DanKeyReaderAdapterMessage(
    byte[] pMessage,
    DanKeyReaderSchluessel pKey
  ) {
    super(pMessage);
    iHasKey = true;
    iKey = pKey;
  }

  public DanKeyReaderAdapterMessage(
    byte[] pMessage,
    DanKeyReaderStatus pStatus
  ) {
    super(pMessage);
    iHasStatus = true;
    iStatus = pStatus;
  }

  public boolean hasKey() {
    return iHasKey;
  }

  public DanKeyReaderSchluessel getKey() {
    return iKey;
  }

  public boolean hasStatus() {
    return iHasStatus;
  }

  public DanKeyReaderStatus getStatus() {
    return iStatus;
  }
}
