/*
 * Holds shared connection settings and passes received messages on to registered listeners.
 * Timeouts are in milliseconds, defaulting to 15000 for the socket and for initializing and 10000
 * for keep-alive; the read and write error limits default to zero. Subclasses call messageReceive,
 * which calls every listener in registration order on the calling thread.
 */
package dan.network.util;

import dan.network.DanNetworkConnectionHandler;
import dan.network.DanNetworkMessage;

import java.util.ArrayList;

/**
 * Behandelt de verbinding met de andere kant
 */
public abstract class DanNetworkClientServer<E extends DanNetworkMessage> implements DanNetworkConnectionHandler<E> {

	/**
	 * Multiplier for the second-based defaults below.
	 */
	private int iSec = 1000; // Sec -> millisec
	private int iSocketTimeout = 15 * iSec;
	private int iKeepAliveTime = 10 * iSec;
	private int iTimeforInitializing = 15 * iSec;
	
	/**
	 * Protected, so subclasses can set these directly as well as through the setters.
	 */
	protected int iMaxErrorCountRead = 0; // kan worden geconfigureerd
	protected int iMaxErrorCountWrite = 0; // kan worden geconfigureerd
	
	/**
	 * A plain list: a listener added twice is called twice, and remove drops one occurrence.
	 */
	private ArrayList<DanNetworkClientServerListener<E>> iListeners = new ArrayList<DanNetworkClientServerListener<E>>();
	
	@Override
	abstract public void close();
	
	public void addNetworkClientServerListener(DanNetworkClientServerListener<E> pListener){
		iListeners.add(pListener);
	}
	
	public void removeNetworkClientServerListener(DanNetworkClientServerListener pListener){
		iListeners.remove(pListener);
	}
	
	protected void messageReceive(DanNetworkMessage pMessage) {
		for (DanNetworkClientServerListener lListener:iListeners) {
			lListener.handleReceivedMessage(pMessage);
		}
	}

	protected int getSocketTimeout() {
		return iSocketTimeout;
	}

	public void setSocketTimeout(int pSocketTimeout) {
		iSocketTimeout = pSocketTimeout;
	}
	
	protected int getKeepAliveTime() {
		return iKeepAliveTime;
	}

	public void setKeepAliveTime(int pKeepAliveTime) {
		iKeepAliveTime = pKeepAliveTime;
	}

	public int getTimeforInitializing() {
		return iTimeforInitializing;
	}

	public void setTimeforInitializing(int pTimeforInitializing) {
		iTimeforInitializing = pTimeforInitializing;
	}
	
	protected int getMaxErrorCountRead() {
		return iMaxErrorCountRead;
	}

	public void setMaxErrorCountRead(int pMaxErrorCountRead) {
		iMaxErrorCountRead = pMaxErrorCountRead;
	}

	protected int getMaxErrorCountWrite() {
		return iMaxErrorCountWrite;
	}

	public void setMaxErrorCountWrite(int pMaxErrorCountWrite) {
		iMaxErrorCountWrite = pMaxErrorCountWrite;
	}
	
}
