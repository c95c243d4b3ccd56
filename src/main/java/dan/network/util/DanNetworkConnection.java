/*
 * Base connection type: close does nothing unless overridden; subclasses supply the remote
 * address.
 */
package dan.network.util;

import java.net.InetAddress;

public abstract class DanNetworkConnection {
	

	protected DanNetworkConnection() {
	}
	
	public void close() {
		
	}

	abstract public InetAddress getInetAddress();
}
