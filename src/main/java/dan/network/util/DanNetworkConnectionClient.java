/*
 * Manages one framed TCP connection, either dialled out to a host and port or wrapping a socket
 * already accepted by a server. Setup sends a handshake and starts a reader thread; status then
 * moves from INITIALIZING toward OPEN or CLOSED, and a watchdog closes the connection if it is
 * still INITIALIZING after the allowed time. Outgoing messages are wrapped in a start marker, type
 * byte, decimal length and end marker, and are written under the object's lock. The reader,
 * watchdog and keep-alive threads share status, socket, streams and listener through synchronized
 * accessors.
 */
package dan.network.util;

import dan.network.DanNetworkConnectionHandler;
import dan.network.DanNetworkMessage;
import dan.network.DanNetworkMessageAbstractFactory;
import dan.network.listeners.DanNetworkClientListener;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class DanNetworkConnectionClient<E extends DanNetworkMessage> extends DanNetworkConnection implements DanNetworkConnectionHandler<E> {
	
	/**
	 * Current lifecycle state; it changes only through setStatus and stays fixed once CLOSED.
	 */
	private STATUS iStatus;
	private DanNetworkClientListener<E> iClientListener;
	private Socket iSocket;
	private DataInputStream iIn; 
	private DataOutputStream iOut;
	
	/**
	 * Set at most once by startKeepAliveThread; non-null means keep-alive sending has been
	 * started.
	 */
	protected Thread iKeepAliveThread;
	
	protected enum STATUS {INITIALIZING, READING, OPEN, ERROR, CLOSED}
	
	/**
	 * Type byte written for application messages; internal control messages must use a different
	 * value so the two can be told apart on the wire.
	 */
	private final byte iExternalMessageType = 0; 
	
	private DanNetworkMessageAbstractFactory<E> iMessageFactory;
	
	private int iSocketTimeout;
	
	protected int iKeepAliveTimer;
	
	/**
	 * iMaxErrorCountWrite is how many SocketExceptions writeMessageInStream tolerates per message,
	 * so with 0 the first one is rethrown. Both counts are also handed to the reader thread.
	 */
	protected int iMaxErrorCountRead = 0;
	protected int iMaxErrorCountWrite = 0;
	
	protected final byte[] iPatternStart = {68, 65, 78}; //DAN
	protected final byte[] iPatternEnd = {79, 85, 84}; //OUT
	
	/**
	 * A failed connect or setup sets ERROR, which closes the connection at once. The watchdog is
	 * still started, and it later finds CLOSED and does nothing.
	 */
	public DanNetworkConnectionClient(DanNetworkClientListener<E> pClientListener, DanNetworkMessageAbstractFactory<E> pMessageFactory, String pClientName, int pPortNr, int pSocketTimeout, int pKeepAliveTimer, int pTimeForInitializing, int pMaxErrorCountRead, int pMaxErrorCountWrite){
		assert pClientListener != null;
		assert pClientName != null;
		assert pPortNr > 0;
		
		setClientListener(pClientListener);
		iMaxErrorCountRead = pMaxErrorCountRead;
		iMaxErrorCountWrite = pMaxErrorCountWrite;
		
		setStatus(STATUS.INITIALIZING);
		
		try {
			Socket lSocket = new Socket(pClientName, pPortNr);
			init(pMessageFactory, lSocket, pSocketTimeout, pKeepAliveTimer);
		} catch (Exception pEx){
			setStatus(STATUS.ERROR);
		}
		
		startInitializeCheck(pTimeForInitializing);
	}
	
	
	/**
	 * Runs on its own thread so the constructor returns without waiting out the time limit.
	 */
	protected void startInitializeCheck(int pTimeForInitializing){
		DanRunnableAdapterUtil lThread = new DanNetworkInitializeCheck<E>(this, pTimeForInitializing);
		lThread.start();
	}
	
	protected static class DanNetworkInitializeCheck<F extends DanNetworkMessage> extends DanRunnableAdapterUtil{

		private int iTimeForInitializing;
		private DanNetworkConnectionClient<F> iNetworkConnectionClient;
		
		public DanNetworkInitializeCheck(DanNetworkConnectionClient<F> pNetworkConnectionClient, int pTimeForInitializing){
			super("DanNetwork: initialisation limit check");
			iTimeForInitializing = pTimeForInitializing;			
			iNetworkConnectionClient = pNetworkConnectionClient;
		}
		
		/**
		 * Sleeps pTimeForInitializing ms, then closes the client only if it never left
		 * INITIALIZING; an interrupt skips the check entirely.
		 */
		public void runInternal() {
			try {				
				Thread.sleep(iTimeForInitializing);
				
				if (iNetworkConnectionClient.getStatus() == STATUS.INITIALIZING){
					System.err.println("Limit reached " + iTimeForInitializing + "millisec, closing client");
					iNetworkConnectionClient.close();
				}
			} catch (InterruptedException pEx) {
				AdapterUtil.printStackTrace(pEx);
			}
		}
		
	}
	
	/**
	 * Registers itself as the listener's handler before init, so the listener already holds it
	 * when the handshake is sent. Setup failures set ERROR rather than propagating.
	 */
	public DanNetworkConnectionClient(DanNetworkClientListener<E> pClientListener, DanNetworkMessageAbstractFactory<E> pMessageFactory, Socket pSocket, int pSocketTimeout, int pKeepAliveTimer) throws Exception {
		assert pClientListener != null;
		
		setClientListener(pClientListener);
		getClientListener().setDanNetworkConnectionHandler(this);
		
		setStatus(STATUS.INITIALIZING);
		try {
			init(pMessageFactory, pSocket, pSocketTimeout, pKeepAliveTimer);
		} catch (Exception pEx){
			setStatus(STATUS.ERROR);
		}
	}
	
	
	
	protected final synchronized STATUS getStatus(){
		return iStatus;
	}
	
	/**
	 * Fires listener.open() or listener.closed() only on an actual change of state. Setting ERROR
	 * calls close(), which re-enters here with CLOSED and fires closed() there.
	 */
	protected final synchronized void setStatus(STATUS pStatus){
		if (iStatus == pStatus){
			return;
		}
		// A late ERROR or OPEN from another thread cannot reopen the connection or fire callbacks
		// again.
		if(iStatus==STATUS.CLOSED){
			return;
		}

		iStatus = pStatus;
		
		if (iStatus == STATUS.ERROR){
			close();
			return;
		}
		
		DanNetworkClientListener<E> lClientListener = getClientListener();
				
		// A muted client has a null listener and gets no callbacks.
		if (iStatus == STATUS.OPEN && lClientListener != null){
			lClientListener.open();
		}
		if (iStatus == STATUS.CLOSED && lClientListener != null){
			lClientListener.closed();
		}
	}

	/**
	 * Streams are set before the reader thread starts, and the reader starts before the handshake
	 * goes out so the reply can be read. The handshake is an internal message, so sendMessage lets
	 * it through while still INITIALIZING.
	 */
	private void init(DanNetworkMessageAbstractFactory<E> pMessageFactory, Socket pSocket, int pSocketTimeout, int pKeepAliveTimer) throws Exception{
		assert pMessageFactory != null;
		assert pMessageFactory.getHandshake() != null;
		assert pSocket != null;
		assert pSocketTimeout > 0;
		assert pKeepAliveTimer > 0;
		
		setMessageFactory(pMessageFactory);
		setSocket(pSocket);
		setSocketTimeout(pSocketTimeout);
		setKeepAliveTimer(pKeepAliveTimer);
		
		// Read timeout in ms for blocking reads on this socket.
		getSocket().setSoTimeout(getSocketTimeout());
		
		setIn(new DataInputStream(getSocket().getInputStream()));		
		setOut(new DataOutputStream(getSocket().getOutputStream()));
						
		startClientSocketReading();
		sendMessage(new DanNetworkMessageInternal(DanNetworkMessageInternal.HANDSHAKE, getMessageFactory().getHandshake().getBytes()));		
	}
	
	/**
	 * Later status changes fire no open or closed callbacks.
	 */
	public void mute() {
		setClientListener(null);
	}
	
	/**
	 * A second call returns early. Status becomes CLOSED in the finally block even if closing a
	 * stream or the socket fails, and those IO failures are only logged.
	 */
	public final synchronized void close(){
		if(getStatus()==STATUS.CLOSED){
			return;
		}
			
		try {
			super.close();
			try {
				DataInputStream lIn = getIn();
				if (lIn != null){
					lIn.close();
					setIn(null);
				}
				DataOutputStream lOut = getOut();
				if (lOut != null){
					lOut.close();
					setOut(null);
				}
			} catch (IOException e) {AdapterUtil.err("close in/out - " + e.toString());}
			try{
				Socket lSocket = getSocket();
				if (lSocket != null){
					lSocket.close();
					setSocket(null);
				}
			}catch (IOException e) {AdapterUtil.err("close sock - " + e.toString());}
		} finally {
			setStatus(STATUS.CLOSED);
		}
	}
	
	/**
	 * Frame layout: start marker, one type byte, one byte giving the count of length digits, the
	 * payload length as decimal ASCII digits, the payload, then the end marker. Example: a 12-byte
	 * payload gives length "12", so the frame is 3+1+1+2+12+3 = 22 bytes. A null payload is sent
	 * as empty with length "0", which makes 9 bytes.
	 */
	public void sendMessage(DanNetworkMessage pMessage) throws Exception{
		if (STATUS.CLOSED == getStatus()){
			return;
		}
		// Before OPEN only internal messages such as the handshake and keep-alive go out, and
		// application messages are silently dropped; once CLOSED every message is dropped.
		if (!(pMessage instanceof DanNetworkMessageInternal) && (STATUS.OPEN != getStatus())){
			return;
		}
		
		byte lMessage[] = pMessage.getNetworkMessage();
		
		byte lMessageType = getExternalMessageType();
		if (pMessage instanceof DanNetworkMessageInternal){
			lMessageType = ((DanNetworkMessageInternal) pMessage).getNetworkMessageType();
			assert lMessageType != getExternalMessageType();
		}
		
		ByteArrayOutputStream lByte=new ByteArrayOutputStream();
		lByte.write(iPatternStart);
		lByte.write(lMessageType);
		
		if (lMessage == null){
			lMessage = new byte[]{};
		}
		
		byte[] lMessageLength = Integer.toString(lMessage.length).getBytes();		
		// One byte holds the digit count of the length.
		lByte.write(lMessageLength.length);
		lByte.write(lMessageLength);

		lByte.write(lMessage);
		lByte.write(iPatternEnd);
		lByte.flush();
		
		byte[] lKompleteMessage = lByte.toByteArray();
		writeMessageInStream(lKompleteMessage);
	}
	
	/**
	 * Synchronized so frames from different threads are never interleaved on the stream.
	 */
	private final synchronized void writeMessageInStream(byte[] pMessage) throws Exception{
		int lErrorCount = 0;
		int lIgnoreErrorCount = iMaxErrorCountWrite;
		boolean lWritten = false;
		
		// Stops retrying if another thread moves status to CLOSED or ERROR.
		while (!lWritten && (getStatus() != STATUS.CLOSED && getStatus() != STATUS.ERROR)){
			try {
				getOut().write(pMessage);
				getOut().flush();
				lWritten = true;
			}catch(SocketException pEx){
				// On a socket still open and connected, a SocketException is retried up to
				// iMaxErrorCountWrite times and then rethrown. With a limit of 2 there are at most
				// three write attempts. On a closed or disconnected socket it is rethrown at once.
				// Other exception types pass straight out.
				if (!getSocket().isClosed() && getSocket().isConnected()){
					if (lErrorCount < lIgnoreErrorCount){
						System.err.println("Message write went wrong: " + pEx.getMessage() + ", sending will be repeated ");
						lErrorCount++;
					} else {
						throw pEx;
					}
				} else {
					throw pEx;
				}
			}
		}
		
		// Reached only when the loop ended because status became CLOSED or ERROR before a
		// successful write.
		if (!lWritten){
			close();
			throw new Exception("Connection closed, could not write message");
		}
	}
	
	
	public InetAddress getInetAddress(){
		return getSocket().getInetAddress();
	}

	
	protected final synchronized boolean hasKeepAliveThread(){
		return iKeepAliveThread != null;
	}
	
	/**
	 * Starts at most one keep-alive thread per client; later calls do nothing.
	 */
	protected final synchronized void startKeepAliveThread(){		
		if (iKeepAliveThread == null){
			iKeepAliveThread =  new DanKeyReaderServerKeepAlive<E>(this, getKeepAliveTimer()).createThread();
			iKeepAliveThread.start();
		}
	}
		
	protected static class DanKeyReaderServerKeepAlive<F extends DanNetworkMessage> extends DanRunnableAdapterUtil {
		
		private DanNetworkConnectionClient<F> iNetworkConnectionClient;
		
		protected int iKeepAliveTimer;
		
		public DanKeyReaderServerKeepAlive(DanNetworkConnectionClient<F> pNetworkConnectionClient, int pKeepAliveTimer){
			super("DanNetworkConnectionClient - KeepAlive");
			iNetworkConnectionClient = pNetworkConnectionClient;
			iKeepAliveTimer = pKeepAliveTimer;
		}
		
		/**
		 * The first keep-alive goes out after half the timer, then one per full timer until
		 * CLOSED. With 10000 ms, sends happen at about 5000, 15000 and 25000 ms. A failed send
		 * sets ERROR, which closes the connection and ends the loop.
		 */
		public void runInternal(){
			try{Thread.sleep(iKeepAliveTimer/2);}catch(Exception e){AdapterUtil.printStackTrace(e);}
			
			while(iNetworkConnectionClient.getStatus() != STATUS.CLOSED){
				sendKeepAliveMessage();
				try{Thread.sleep(iKeepAliveTimer);}catch(Exception e){AdapterUtil.printStackTrace(e);}
			}
		}

		private void sendKeepAliveMessage() {
			try{
				iNetworkConnectionClient.sendMessage(new DanNetworkMessageInternal(DanNetworkMessageInternal.KEEP_ALIVE));
			} catch (Exception pEx){
				iNetworkConnectionClient.setStatus(STATUS.ERROR);
				AdapterUtil.printStackTrace(pEx);
			}
		}
	}
	

	
	
	/**
	 * The reader gets both error limits and runs on its own thread while init continues.
	 */
	protected void startClientSocketReading(){
		DanRunnableAdapterUtil lThread = new DanKeyReaderClientReaderRunnable<E>(this, iMaxErrorCountRead, iMaxErrorCountWrite);
		lThread.start();
	}
	
	protected final synchronized DanNetworkClientListener<E> getClientListener() {
		return iClientListener;
	}
	protected final synchronized void setClientListener(DanNetworkClientListener<E> pClientListener) {
		iClientListener = pClientListener;
	}
	protected final synchronized Socket getSocket() {
		return iSocket;
	}
	protected final synchronized void setSocket(Socket pSocket) {
		iSocket = pSocket;
	}
	protected final synchronized DataInputStream getIn() {
		return iIn;
	}
	protected final synchronized void setIn(DataInputStream pIn) {
		iIn = pIn;
	}
	protected final synchronized DataOutputStream getOut() {
		return iOut;
	}
	protected final synchronized void setOut(DataOutputStream pOut) {
		iOut = pOut;
	}
	protected final byte getExternalMessageType() {
		return iExternalMessageType;
	}
	protected DanNetworkMessageAbstractFactory<E> getMessageFactory() {
		return iMessageFactory;
	}
	private void setMessageFactory(
			DanNetworkMessageAbstractFactory<E> pMessageFactory) {
		this.iMessageFactory = pMessageFactory;
	}
	private int getSocketTimeout() {
		return iSocketTimeout;
	}
	private void setSocketTimeout(int pSocketTimeout) {
		this.iSocketTimeout = pSocketTimeout;
	}

	protected byte[] getPatternStart() {
		return iPatternStart;
	}
	protected byte[] getPatternEnd() {
		return iPatternEnd;
	}

	protected int getKeepAliveTimer() {
		return iKeepAliveTimer;
	}
	protected void setKeepAliveTimer(int pKeepAliveTimer) {
		this.iKeepAliveTimer = pKeepAliveTimer;
	}


}
