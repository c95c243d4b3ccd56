/*
 * Wraps a byte array as a network message, keeping its own copy so later changes to the caller's
 * array do not reach it; null stays null.
 */
package dan.network;

public class DanNetworkMessageDefault
  implements DanNetworkMessage {
  private byte[] iMessage;

  public DanNetworkMessageDefault(final byte[] pNetworkMessage) {
    if (pNetworkMessage == null) {
      iMessage = null;
    }
    else {
      iMessage = new byte[pNetworkMessage.length];
      System.arraycopy(pNetworkMessage, 0, iMessage, 0, pNetworkMessage.length);
    }
  }

  @Override
  public byte[] getNetworkMessage() {
    return iMessage;
  }
}
