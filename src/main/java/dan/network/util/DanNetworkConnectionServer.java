/*
 * Listens on a port and turns each accepted socket into a DanNetworkConnectionClient that uses
 * this server's message factory, client read timeout and keep-alive interval. The server listener
 * hears open() once the socket is bound and closed() on close, and it supplies the client listener
 * for each new connection.
 */
package dan.network.util;

import dan.network.DanNetworkMessage;
import dan.network.DanNetworkMessageAbstractFactory;
import dan.network.listeners.DanNetworkServerListener;
import dan.util.AdapterUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class DanNetworkConnectionServer <E extends DanNetworkMessage> extends DanNetworkConnection {

	private DanNetworkServerListener<E> iServerListener;
	private DanNetworkMessageAbstractFactory<E> iMessageFactory;
	private ServerSocket iSocket;
	private int iServerSocketTimeout;
	private int iClientSocketTimeout;
	private int iClientKeepAliveTimer;
	
	/**
	 * pServerSocketTimeout becomes the accept timeout in ms, so waitForClient throws a
	 * SocketTimeoutException if no client connects within it; zero waits forever.
	 */
	public DanNetworkConnectionServer(DanNetworkServerListener<E> pServerListener, DanNetworkMessageAbstractFactory<E> pMessageFactory, int pPortNr, int pServerSocketTimeout, int pClientSocketTimeout, int pClientKeepAliveTimer) throws SocketException, IOException{
		iServerListener = pServerListener;
		iMessageFactory = pMessageFactory;
		iServerSocketTimeout = pServerSocketTimeout;
		iClientSocketTimeout = pClientSocketTimeout;
		iClientKeepAliveTimer = pClientKeepAliveTimer;
		
		iSocket = new ServerSocket(pPortNr);
		iSocket.setSoTimeout(iServerSocketTimeout);
		iServerListener.open();
	}
	
	/**
	 * closed() fires on every call, even when the socket was already closed.
	 */
	public void close(){
		try {
			super.close();
			try{
				if (iSocket != null){
					iSocket.close();
					iSocket = null;
				}
			}catch (IOException e) {AdapterUtil.err("close sock - " + e.toString());}
		} finally {
			iServerListener.closed();
		}
	}
	
	/**
	 * The new client sends its handshake and starts its reader thread before this returns.
	 */
	public DanNetworkConnectionClient<E> waitForClient()  throws Exception{
		Socket lSocket = iSocket.accept();
		return new DanNetworkConnectionClient<E>(iServerListener.getClientListener(), iMessageFactory, lSocket, iClientSocketTimeout, iClientKeepAliveTimer);
	}

	public InetAddress getInetAddress(){
		return iSocket.getInetAddress();
	}
}
