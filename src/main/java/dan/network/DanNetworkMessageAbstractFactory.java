/*
 * Supplies the connection handshake and turns received bytes into messages of type E.
 */
package dan.network;

public interface DanNetworkMessageAbstractFactory<E extends DanNetworkMessage> {

  public DanNetworkHandshake getHandshake();

  public E get(final byte[] pMessage)
    throws Exception;
}
