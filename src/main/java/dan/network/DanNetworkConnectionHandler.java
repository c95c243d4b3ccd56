/*
 * Contract for sending messages of type E over a connection and closing it.
 */
package dan.network;

public interface DanNetworkConnectionHandler<E extends DanNetworkMessage> {
  void sendMessage(final E pMessage)
    throws Exception;

  void close();
}
