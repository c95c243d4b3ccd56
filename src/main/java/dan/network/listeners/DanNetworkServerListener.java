/*
 * Server open and close callbacks, plus a listener for each new client.
 */
package dan.network.listeners;

import dan.network.DanNetworkMessage;

public interface DanNetworkServerListener<E extends DanNetworkMessage> {
  void open();

  void closed();

  DanNetworkClientListener<E> getClientListener();
}
