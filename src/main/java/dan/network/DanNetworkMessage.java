/*
 * A message that can render itself as bytes for network transfer.
 */
package dan.network;

public interface DanNetworkMessage {

  public byte[] getNetworkMessage();
}
