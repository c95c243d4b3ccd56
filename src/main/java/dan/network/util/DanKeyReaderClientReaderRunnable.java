/*
 * Reads framed messages byte by byte from a client connection's input stream on its own thread,
 * runs the handshake, and hands application messages to the client listener. readMessage drives a
 * chain of DanNetworkReader states, each returning the state for the next byte: start pattern,
 * type byte, length-of-length byte, ASCII decimal length, payload, end pattern. Frames whose type
 * differs from the client's external message type go to handleInternalMessage, which tracks both
 * sides' handshake status in two DanNetworkConnectionHandshakeStatus objects and moves the
 * connection to READING, OPEN or ERROR. Each external message is delivered by a separate
 * short-lived thread.
 */
package dan.network.util;

import dan.keyreader.util.KeyReaderProperties;
import dan.network.DanNetworkClient;
import dan.network.DanNetworkHandshake;
import dan.network.DanNetworkMessage;
import dan.network.listeners.DanNetworkClientListener;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
	Leest de Socket inputstream en levert dit bij de {@link DanNetworkClientListener client listener}.
    <br/><br/>
	Beheert de {@link DanNetworkConnectionHandshakeStatus handshake} tussen client en server.
    <br/><br/>
	Instantieert een {@link dan.network.util.DanKeyReaderClientReaderRunnable.DanNetworkConnectionSendMessage} om de nieuwe {@link DanNetworkMessage message} aan de listener door te geven.
 */
public class DanKeyReaderClientReaderRunnable<F extends DanNetworkMessage> extends DanRunnableAdapterUtil {
	
	/**
	 * Read once when the class loads; when true, readMessage marks the reading thread on
	 * DanNetworkClient and returns null early once the connection is CLOSED.
	 */
	private static final boolean iKeyReadingThreadingChange1 = KeyReaderProperties.getInstance().getKeyThreadingChange1();
	private static final int INITIAL_MESSAGE_BUFFER_SIZE = 8192;
	private DanNetworkConnectionClient<F> iNetworkConnectionClient;
	/**
	 * Handshake status of this side, set from the HANDSHAKE check, and on the next field of the
	 * other side, set from HANDSHAKE_OK or HANDSHAKE_FALSE; both must be open before the
	 * connection reaches READING.
	 */
	private DanNetworkConnectionHandshakeStatus iOwnStatus = new DanNetworkConnectionHandshakeStatus();
	private DanNetworkConnectionHandshakeStatus iOtherStatus = new DanNetworkConnectionHandshakeStatus();
	/**
	 * Number of read timeouts in a row that readMessage tolerates before giving up; zero means the
	 * first timeout ends reading.
	 */
	private int iMaxErrorCountRead = 0;
	private int iMaxErrorCountWrite = 0;
	/**
	 * Start-pattern mismatches since the last reset; readMessage throws once it exceeds 2. It is
	 * reset when readMessage begins a new outer pass and when the end pattern fails to match.
	 */
	private int iPatternMatchErrorCount = 0;
	
	public DanKeyReaderClientReaderRunnable(DanNetworkConnectionClient<F> pNetworkConnectionClient, int pMaxErrorCountRead, int pMaxErrorCountWrite) {
		super("DanNetworkClient - ClientSocket");
		iNetworkConnectionClient=pNetworkConnectionClient;
		iMaxErrorCountRead = pMaxErrorCountRead;
		iMaxErrorCountWrite = pMaxErrorCountWrite;
	}
	
	@Override
	public void runInternal() {
		startClientSocketReadingInternal();
	}
	
	private void startClientSocketReadingInternal() {
		try {
			// Loops until the connection is CLOSED; any exception from readMessage ends the loop
			// with status ERROR, and readMessage has already closed the connection by then.
			while(iNetworkConnectionClient.getStatus()!= DanNetworkConnectionClient.STATUS.CLOSED){
				F lMessage = readMessage();
				if (lMessage!=null) {
					// A message read while the status is anything else is dropped. Each delivery
					// runs on its own thread, so listener calls can overlap and need not run in
					// read order.
					if(iNetworkConnectionClient.getStatus()==DanNetworkConnectionClient.STATUS.OPEN || iNetworkConnectionClient.getStatus()==DanNetworkConnectionClient.STATUS.READING){
						DanRunnableAdapterUtil lThread = new DanNetworkConnectionSendMessage(lMessage);
						lThread.start();
					}
				}
			}
		} catch (Exception pEx) {
			iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.ERROR);
			// Sluiten moet door de listener gebeuren. De listener stelt vast of de verbinding opnieuw moet worden opgezet.
		}
	}

	/**
	Inhoudelijk onderscheid tussen gelezen message:
	<br/>- voor mij: i.v.m. het handshake proces
	<br/>- voor de client listener
	 */
	private F readMessage() throws Exception {
		// When the flag is on, the calling thread is marked as reading for the whole call; the
		// finally block clears the mark on every exit path.
		if(iKeyReadingThreadingChange1){
			DanNetworkClient.sReadingThread.set(true);
		}
		try {
			DanNetworkReader lReader;
			// Outer loop: repeats until an external message is read while the status is OPEN or
			// READING; external messages that arrive before that are discarded.
			do {
				if(iKeyReadingThreadingChange1){
					if(iNetworkConnectionClient.getStatus()==DanNetworkConnectionClient.STATUS.CLOSED) return null;
				}
				lReader = new DanNetworkConfirmPatternStart();
				clearPatternMatchErrorCount();
				// Inner loop: reads frames and handles each internal one, until a frame of the
				// external message type is complete.
				do {
					if(iKeyReadingThreadingChange1){
						if(iNetworkConnectionClient.getStatus()==DanNetworkConnectionClient.STATUS.CLOSED) return null;
					}
					// Soort 'fine grained' errorHandling:
					// een beperkt aantal read-timeouts na elkaar wordt getolereerd.
					int lErrorCount = 0;
					int lIgnoreErrorCount = iMaxErrorCountRead; // kan worden geconfigureerd.
					// Feeds bytes to the current reader state until the end pattern is matched or
					// the connection becomes CLOSED or ERROR; on a mismatch a state may hand back
					// a fresh start-pattern reader.
					while (!lReader.isFinished() && iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.CLOSED && iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.ERROR) {
						try {
							byte lByte = iNetworkConnectionClient.getIn().readByte();
							lReader = lReader.handleByte(lByte);
							// Three start-pattern mismatches since the last reset (count 3 > 2)
							// mean the stream is treated as out of sync and reading fails.
							if (iPatternMatchErrorCount > 2) {
								throw new Exception("Network message reading \"out of sync\" with other side.");
							} else {
								// A successful byte resets the timeout count, so only consecutive
								// timeouts are counted: with a limit of 2, timeouts one and two
								// are tolerated and the third is rethrown.
								lErrorCount = 0;
							}
						} catch(SocketTimeoutException pEx) {
							if (iNetworkConnectionClient.getSocket().isClosed() || !iNetworkConnectionClient.getSocket().isConnected()) {
								// connectie is verbroken, dan blijft SocketTimeout door gaan.
								throw pEx;
							}
							if (lErrorCount >= lIgnoreErrorCount) {
								throw pEx;
							}
							// fout maar ga door..
							System.err.println("Message read went wrong: "+pEx.getMessage()+", read will be repeated ");
							lErrorCount++;
						}
					}
					// The type comes from the type byte, carried up the state chain; any type
					// other than the client's external one is decoded by the internal factory and
					// applied to the handshake, then a new frame is started.
					if (lReader.getMessageType() != iNetworkConnectionClient.getExternalMessageType()) {
						DanNetworkMessageInternal lMessage = (DanNetworkMessageInternal) DanNetworkMessageFactoryInternal.getInstance().get(lReader.getMessageType(), lReader.getMessageBuffer());
						handleInternalMessage(lMessage);
						lReader = new DanNetworkConfirmPatternStart();
					}
				} while (lReader.getMessageType() != iNetworkConnectionClient.getExternalMessageType());
			} while (iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.OPEN && iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.READING); // bericht wordt doorgegeven aan de externe listener;
			// Status is checked again after the loop; if it is not OPEN or READING, null is
			// returned and the caller simply reads on.
			if(iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.OPEN && iNetworkConnectionClient.getStatus()!=DanNetworkConnectionClient.STATUS.READING) {
				return null;
			}
			// The payload bytes of the external frame are turned into the caller's message type by
			// the client's message factory.
			return iNetworkConnectionClient.getMessageFactory().get(lReader.getMessageBuffer());
		} catch(Exception pEx) {
			// Any failure, including timeouts past the limit, loss of sync or a bad length field,
			// closes the connection before the exception reaches the caller, which then sets
			// status ERROR.
			iNetworkConnectionClient.close();
			throw pEx;
		} finally {
			if(iKeyReadingThreadingChange1){
				DanNetworkClient.sReadingThread.set(false);
			}
		}
	}

	protected void incrementPatternMatchErrorCount() {
		iPatternMatchErrorCount++;
	}

	protected void clearPatternMatchErrorCount() {
		iPatternMatchErrorCount=0;
	}

	/**
	 * Handshake regeling.<br>
	 * <br>
	 * Verwerkt de interne berichten van de andere kant en houdt de handshake status
	 * van beide kanten bij.
	 */
	private void handleInternalMessage(DanNetworkMessageInternal pMessage) {
		// Keep-alive frames carry nothing for the handshake and are dropped here.
		if (pMessage.getNetworkMessageType() == DanNetworkMessageInternal.KEEP_ALIVE) {
			// ignore
			return;
		}
		if (pMessage.getNetworkMessageType() == DanNetworkMessageInternal.HANDSHAKE) {
			boolean lHandshake = false;
			try {
				DanNetworkHandshake lOtherHandshake = DanNetworkHandshake.getHandshake(pMessage.getNetworkMessage());
				// The other side's handshake must be the same object as this side's factory
				// handshake; if decoding it throws, it counts as a mismatch.
				if (iNetworkConnectionClient.getMessageFactory().getHandshake() == lOtherHandshake) { // evalueer het bericht van de andere kant
					lHandshake = true;
				}
			} catch (Exception pEx) {
				lHandshake = false;
			}
			try {
				// Match: reply HANDSHAKE_OK and mark this side open, which may complete the
				// handshake. Mismatch: mark this side in error, tell the other side and set ERROR.
				// If sending fails, this side is marked in error and the connection is closed.
				if(lHandshake) {
					iNetworkConnectionClient.sendMessage(new DanNetworkMessageInternal(DanNetworkMessageInternal.HANDSHAKE_OK));
					iOwnStatus.setCommunicationOpen();
				} else {
					// foutbericht naar de andere kant
					iOwnStatus.setError();
					iNetworkConnectionClient.sendMessage(new DanNetworkMessageInternal(DanNetworkMessageInternal.HANDSHAKE_FALSE));
					iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.ERROR);
				}
			} catch(Exception pEx) {
				iOwnStatus.setError();
AdapterUtil.printStackTrace(pEx);
				iNetworkConnectionClient.close();
			}
			return;
		}
		if (pMessage.getNetworkMessageType() == DanNetworkMessageInternal.HANDSHAKE_OK) {
			iOtherStatus.setCommunicationOpen();
			return;
		}
		if (pMessage.getNetworkMessageType() == DanNetworkMessageInternal.HANDSHAKE_FALSE) {
			iOtherStatus.setError();
			return;
		}
		// COMMUNICATION_OPEN from the other side moves the connection to OPEN; this side sends the
		// same message when it reaches READING. Other internal types are ignored.
		if (pMessage.getNetworkMessageType() == DanNetworkMessageInternal.COMMUNICATION_OPEN) {
			iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.OPEN);
			return;
		}
	}
	// **************************************************************************

	private class DanNetworkConnectionHandshakeStatus {

		/**
		 * Per-side flags; the error flag outweighs the open flag, and neither is ever set back to
		 * false.
		 */
		private boolean iCommunication = false;
		private boolean iError = false;

		protected DanNetworkConnectionHandshakeStatus() {
		}

		public boolean isOpen() {
			if (iError) {
				return false;
			}
			return iCommunication;
		}

		/**
		 * Set de status naar Open.
		 * Start de keepAlive thread als de eigen kant en ook de andere kant open is.
		 */
		public void setCommunicationOpen() {
			iCommunication = true;
			checkConnectionHandshakeStatus();
		}

		public boolean isError() {
			return iError;
		}

		/**
		 * Set de status naar Error.
		 * Zet de verbinding op ERROR.
		 */
		public void setError() {
			iError = true;
			checkConnectionHandshakeStatus();
		}

		private void checkConnectionHandshakeStatus() {
			// Once the keep-alive thread exists the handshake counts as done, and later flag
			// changes no longer alter the connection status.
			if (iNetworkConnectionClient.hasKeepAliveThread()) { // de keepAlive is al gestart.
				return;
			}
			// An error on either side wins over open, so the connection goes to ERROR even if the
			// other side replied OK.
			if (iOwnStatus.isError() || iOtherStatus.isError()) {
				iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.ERROR);
				return;
			}
			// Only when both sides are open: status READING, announce COMMUNICATION_OPEN, then
			// start keep-alive; the keep-alive start runs even when the announcement fails and
			// status was set to ERROR.
			if (iOwnStatus.isOpen() && iOtherStatus.isOpen()) {
				iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.READING);
				try {
					iNetworkConnectionClient.sendMessage(new DanNetworkMessageInternal(DanNetworkMessageInternal.COMMUNICATION_OPEN));
				} catch(Exception pEx) {
					iNetworkConnectionClient.setStatus(DanNetworkConnectionClient.STATUS.ERROR);
				}
				iNetworkConnectionClient.startKeepAliveThread();
			}
		}
		
	}
	
	// **************************************************************************

	private class DanNetworkConnectionSendMessage extends DanRunnableAdapterUtil {
	
		/**
		 * Message handed to the listener; the listener is looked up when the thread runs, and
		 * delivery is skipped if none is set.
		 */
		private F iMessage;

		public DanNetworkConnectionSendMessage(F pMessage) {
			super("DanNetwork send message thread");
			iMessage = pMessage;
		}
		
		@Override
		public void runInternal() {
			DanNetworkClientListener<F> lClientListener = iNetworkConnectionClient.getClientListener();
			if (lClientListener!=null) {
				lClientListener.handleMessage(iMessage);
			}
		}
	}
	
	// **************************************************************************
	
	private interface DanNetworkReader {
		
		/**
		 * Each call consumes one byte and returns the state for the next byte: the same object, a
		 * new state wrapping this one, or a fresh start-pattern reader.
		 */
		DanNetworkReader handleByte(byte pByte);
		
		boolean isFinished();
		
		byte[] getMessageBuffer();
		
		byte getMessageType();
	}
	
	/**
	 * First state: matches bytes against the client's start pattern in order. A mismatching byte
	 * counts a pattern error and restarts at index 0 with a fresh reader; that byte is not tried
	 * again as the first pattern byte.
	 */
	private class DanNetworkConfirmPatternStart implements DanNetworkReader {
		
		private int iIndex = 0;
		
		@Override
		public DanNetworkReader handleByte(byte pByte) {
			if (iIndex < iNetworkConnectionClient.getPatternStart().length) {
				if (iNetworkConnectionClient.getPatternStart()[iIndex] != pByte) {
					incrementPatternMatchErrorCount();
					return new DanNetworkConfirmPatternStart();
				}
				iIndex++;
			}
			// Reached after the last pattern byte; for an empty start pattern the first byte
			// already goes here and is consumed without being used as the type.
			if (iIndex >= iNetworkConnectionClient.getPatternStart().length) {
				return new DanNetworkReadMessageType(this);
			}
			return this;
		}

		@Override
		public boolean isFinished() {
			return false;
		}

		@Override
		public byte[] getMessageBuffer() {
			return null;
		}

		@Override
		public byte getMessageType() {
			return -1;
		}
	}
	
	/**
	 * Base for the states after the start pattern: keeps the previous state and forwards buffer
	 * and type to it, so the last state still reports the type byte and payload read earlier.
	 */
	private abstract class DanNetworkReadMessageContainer implements DanNetworkReader {

		private DanNetworkReader iOriginal;

		protected DanNetworkReadMessageContainer(DanNetworkReader pOriginal) {
			iOriginal = pOriginal;
		}
		
		@Override
		public byte[] getMessageBuffer() {
			return iOriginal.getMessageBuffer();
		}

		@Override
		public boolean isFinished() {
			return false;
		}
		
		@Override
		public byte getMessageType() {
			return iOriginal.getMessageType();
		}
	}
	
	private class DanNetworkReadMessageType extends DanNetworkReadMessageContainer {

		private byte iMessageType;

		public DanNetworkReadMessageType(DanNetworkReader pOriginal) {
			super(pOriginal);
		}

		@Override
		public DanNetworkReader handleByte(byte pByte) {
			// One byte holds the message type; the next byte gives the count of length digits.
			iMessageType = pByte;
			return new DanNetworkReadMessageLengthOfLength(this);
		}

		@Override
		public byte getMessageType() {
			return iMessageType;
		}
	}
	
	private class DanNetworkReadMessageLengthOfLength extends DanNetworkReadMessageContainer {

		public DanNetworkReadMessageLengthOfLength(DanNetworkReader pOriginal) {
			super(pOriginal);
		}

		@Override
		public DanNetworkReader handleByte(byte pByte) {
			// The byte is used as a signed value, so a count byte of 0x80 or more becomes negative
			// and the array allocation throws, which readMessage turns into a closed connection.
			return new DanNetworkReadMessageLength(this, pByte);
		}
	}
	
	private class DanNetworkReadMessageLength extends DanNetworkReadMessageContainer {

		private int iLengthOfLength;
		private byte[] iBuffer;
		private int iIndex;

		public DanNetworkReadMessageLength(DanNetworkReader pOriginal, int pLengthOfLength) {
			super(pOriginal);
			iLengthOfLength = pLengthOfLength;
			iBuffer = new byte[iLengthOfLength];
		}

		@Override
		public DanNetworkReader handleByte(byte pByte) {
			iBuffer[iIndex++] = pByte;
			if (iIndex >= iLengthOfLength) {
				// The length is ASCII decimal text: a count of 3 and the bytes "120" give a
				// payload length of 120; non-digit text, or a count of 0 giving an empty string,
				// makes parseInt throw.
				String lStrLength = new String(iBuffer);
				int lIntLength = Integer.parseInt(lStrLength);
				DanNetworkReader lReturn = new DanNetworkReadMessageRead(this, lIntLength);
				// A zero length skips the payload state and expects the end pattern next, with an
				// empty buffer still reachable through the chain.
				if (lIntLength == 0) {
					return new DanNetworkConfirmPatternEnd(lReturn);
				}
				return lReturn;
			}
			return this;
		}
	}

	private class DanNetworkReadMessageRead extends DanNetworkReadMessageContainer {

		private int iLength;
		private byte[] iBuffer;
		private int iIndex;

		public DanNetworkReadMessageRead(DanNetworkReader pOriginal, int pLength) {
			super(pOriginal);
			if (pLength < 0) {
				throw new IllegalArgumentException("Invalid network message length: " + pLength);
			}
			iLength = pLength;
			// The buffer starts at no more than 8192 bytes and doubles on demand up to the
			// declared length: for 20000 it grows 8192, 16384, 20000, so a large declared length
			// only costs memory as bytes arrive.
			iBuffer = new byte[Math.min(iLength, INITIAL_MESSAGE_BUFFER_SIZE)];
		}

		@Override
		public DanNetworkReader handleByte(byte pByte) {
			if (iIndex >= iBuffer.length) {
				// Long arithmetic keeps the doubling from overflowing int before it is capped at
				// iLength.
				long lNewSize = Math.max(1L, (long) iBuffer.length * 2);
				iBuffer = Arrays.copyOf(iBuffer, (int) Math.min((long) iLength, lNewSize));
			}
			iBuffer[iIndex++] = pByte;
			if (iIndex >= iLength) {
				return new DanNetworkConfirmPatternEnd(this);
			}
			return this;
		}

		@Override
		public byte[] getMessageBuffer() {
			return iBuffer;
		}
	}
	
	/**
	 * Last state: matches the client's end pattern; isFinished turns true once every end-pattern
	 * byte has matched, which ends the read loop.
	 */
	private class DanNetworkConfirmPatternEnd extends DanNetworkReadMessageContainer {

		private int iIndex = 0;

		public DanNetworkConfirmPatternEnd(DanNetworkReader pOriginal) {
			super(pOriginal);
		}

		@Override
		public DanNetworkReader handleByte(byte pByte) {
			if (iIndex < iNetworkConnectionClient.getPatternEnd().length) {
				if (iNetworkConnectionClient.getPatternEnd()[iIndex] != pByte) {
					// A wrong end byte drops the whole frame, resets the mismatch count and starts
					// over at the start pattern.
					clearPatternMatchErrorCount();
					return new DanNetworkConfirmPatternStart();
				}
				iIndex++;
			}
			return this;
		}

		@Override
		public boolean isFinished() {
			if (iIndex >= iNetworkConnectionClient.getPatternEnd().length) {
				return true;
			}
			return false;
		}
	}

	
}
