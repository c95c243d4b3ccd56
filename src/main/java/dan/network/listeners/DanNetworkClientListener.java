/*
 * Callbacks for one connection: it receives its handler and hears of opening, arriving messages
 * and closing.
 */
package dan.network.listeners;

import dan.network.DanNetworkConnectionHandler;
import dan.network.DanNetworkMessage;

public interface DanNetworkClientListener<E extends DanNetworkMessage> {
  void setDanNetworkConnectionHandler(final DanNetworkConnectionHandler<E> pHandler);

  void open();

  void closed();

  void handleMessage(final E pMessage);
}
