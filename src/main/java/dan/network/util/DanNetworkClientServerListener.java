/*
 * Callback through which DanNetworkClientServer.messageReceive passes each received message.
 */
package dan.network.util;

import dan.network.DanNetworkMessage;

public interface DanNetworkClientServerListener<E extends DanNetworkMessage> {
	public void handleReceivedMessage(E pMessage);
}
