/*
 * Polls a key reader adapter over a plain socket on a background thread and reports key changes
 * and status through the communicator. The constructor stores host and port and starts a thread
 * running connectOldAdapter. That thread checks the version, reports RUNNING or
 * NOT_FOUND_OR_IN_USE, then loops every POLLING_TIME ms, sending CMD_GET_KEY and reading a
 * length-prefixed key. getKeyCodeInternal turns raw key bytes into a code, and
 * checkFireChangeEvent fires only when that code differs from the one last fired. close and
 * closeOnShutdown only set flags; the loop notices iStopRequest on its next pass and sends
 * CMD_BYE.
 */
package dan.keyreader.remote;

import dan.keyreader.DanKeyReaderCommunicator;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.DanKeyReaderDriver;
import dan.keyreader.util.KeyReaderProperties;
import dan.util.AdapterUtil;
import dan.util.DanRunnableAdapterUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class DanKeyReaderRemoteConnectionOldAdapter implements DanKeyReaderDriver
{
	/**
	 * Read timeout in milliseconds; a read blocked longer throws, which ends the thread with
	 * ERROR.
	 */
	private static final int SOCKET_TIMEOUT = 15000;
	private static final boolean DEBUG = false;
	public static final byte CMD_BYE = '0';
	public static final byte CMD_GET_VERSION = '1';
	public static final byte CMD_GET_KEY = '2';
	public static final String KEY_READER_ADAPTER_VERSION = "V3.2.0";
	
	private static final int POLLING_TIME = 500;
	
	
	
	private DanKeyReaderCommunicator iCommunicator;



    /** Speichert den jetzigen KeyReader status */
    protected DanKeyReaderStatus iStatus;

    /** Speichert den aktuellen Auszulesenden KeyReaderSchlüssel */
    protected DanKeyReaderSchluessel iKey;
    
	private static boolean sLogConnectInfo = true;
	/**
	 * Static, so setting it on any instance sets it for every instance.
	 */
	private static boolean sDontTryAgain = false;
	private static boolean sReconnecting = false;

	private String iClientName = null;
	private int iPortNr;
	
	/**
	 * iActKeyCode is the code from the latest poll, and iFiredKeyCode is the one last passed to
	 * listeners; comparing the two suppresses repeated events.
	 */
	private String iActKeyCode = null;
	private String iFiredKeyCode = null;
	private boolean iIsActive = false;
	
	/**
	 * volatile because close writes it from a caller's thread while the polling thread reads it.
	 */
	private volatile boolean iStopRequest = false;
	
	public static synchronized DanKeyReaderRemoteConnectionOldAdapter getRemoteConnection( String pClientName, int pPortNr, DanKeyReaderCommunicator pCommunicator )
	{
		return new DanKeyReaderRemoteConnectionOldAdapter( pClientName, pPortNr, pCommunicator );
	}
	

	
	/**
	 * The format follows the properties. The serial check gives a hex string of the bytes. The USB
	 * check builds a String with the platform default charset. When neither check is set, null is
	 * returned, which fireChangeEvent treats as no key.
	 */
	protected String getKeyCodeInternal( byte[] pKeyCode )
	{
		if( KeyReaderProperties.getInstance().getOldClientCheck().hasOldClientCheckSerial() )
			return AdapterUtil.toHexString( pKeyCode );
		else if( KeyReaderProperties.getInstance().getOldClientCheck().hasOldClientCheckUSB() )
			return new String( pKeyCode );
		else
			return null;
	}
	
    /**
     * Konstruktor welcher alle Objecte erzeugt
     * 
     * @param pCommunicator
     */
    protected DanKeyReaderRemoteConnectionOldAdapter( String pClientName, int pPortNr, DanKeyReaderCommunicator pCommunicator )
    {
    	iCommunicator = pCommunicator;
        
    	iClientName = pClientName;
    	iPortNr = pPortNr;
    
        // The connection runs off the constructor's thread, so construction never waits on the
        // network; status arrives later through fireStatus.
        DanRunnableAdapterUtil lThread = new DanRunnableAdapterUtil( "Connect OldAdapter (KeyReader)" )
        {
			@Override
			public void runInternal()
			{
				connectOldAdapter();
			}
        };
        lThread.start();
	}
	
	public void connectOldAdapter()
	{
        // try-with-resources closes the socket on every exit, including exceptions.
        try( Socket socket = new Socket(iClientName, iPortNr) )
        {
	    	socket.setSoTimeout( SOCKET_TIMEOUT );
	    	
	        DataInputStream in = new DataInputStream(socket.getInputStream());
	        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
	        
	        	
	    	out.writeByte(CMD_GET_VERSION);
	    	String remoteVersion = in.readUTF();
	    	// Needs an exact string match; on a mismatch iStopRequest is already true, so the loop
	    	// is skipped and CMD_BYE is sent at once.
	    	if( KEY_READER_ADAPTER_VERSION.equals( remoteVersion ) )
	    	{	    	
	    		fireStatus( DanKeyReaderStatus.RUNNING );
	    	}
	    	else
	    	{
	    		fireStatus( DanKeyReaderStatus.NOT_FOUND_OR_IN_USE );
	    		sysError( "Update KeyReaderAdapter: " + remoteVersion + " --> " + KEY_READER_ADAPTER_VERSION );
	    		sDontTryAgain = true;
	        	iStopRequest = true;
	    	}
	    	
            while( ! iStopRequest )
            {
    			out.writeByte(CMD_GET_KEY);
            	// n is a length: negative sets iIsActive false, zero gives an active reader with
            	// no key code, and a positive value is followed by n key bytes.
            	int n = in.readInt();

        		iIsActive = n >= 0;
            	if( n > 0 )
            	{
                	byte[] lKey = readKeyBytes( in, n );
                	
                	iActKeyCode = getKeyCodeInternal( lKey );
            	}
            	else
            	{
            		iActKeyCode = null;
            	}

            	// Cleared after the first successful poll, so "Reconnected." is logged once.
            	if( sReconnecting )
        		{
        			sReconnecting = false;
        			sysError( "Reconnected." );
        		}
            	checkFireChangeEvent();
            	
            	// An interrupt is swallowed; the loop ends only through iStopRequest or an
            	// exception.
            	try	{ Thread.sleep( POLLING_TIME ); }
            	catch( InterruptedException ex )
            	{}
            }
            
			// CMD_BYE is sent only on a normal exit from the loop.
			out.writeByte( CMD_BYE );
            in.close();
        	out.close();
        }
        catch(Exception pEx)
        {
        	// Any failure, including connect, timeout or a short read, ends the thread with ERROR;
        	// the socket is closed and not reconnected here.
        	fireStatus( DanKeyReaderStatus.ERROR );
        }
    }
    


    /**
     * Reads exactly pLength bytes in chunks of at most 1024, so a large length does not allocate
     * one large array up front. For example, pLength 2500 reads 1024, 1024, then 452. readFully
     * throws if the stream ends early.
     */
    private static byte[] readKeyBytes( DataInputStream pIn, int pLength ) throws IOException
    {
    	ByteArrayOutputStream lBuffer = new ByteArrayOutputStream( Math.min( pLength, 64 ) );
    	byte[] lChunk = new byte[Math.min( pLength, 1024 )];
    	int lRemaining = pLength;
    	while( lRemaining > 0 )
    	{
    		int lCount = Math.min( lRemaining, lChunk.length );
    		pIn.readFully( lChunk, 0, lCount );
    		lBuffer.write( lChunk, 0, lCount );
    		lRemaining -= lCount;
    	}
    	return lBuffer.toByteArray();
    }

    private synchronized void checkFireChangeEvent()
    {
    	if( isFireAllowed() )
    	{
    		// Null-safe comparison. For example, fired "A" and current null fires a deactivation,
    		// while fired null and current null fires nothing.
    		if( iFiredKeyCode == null ? iActKeyCode != null : ! iFiredKeyCode.equals( iActKeyCode ) )
        	{
        		iFiredKeyCode = iActKeyCode;
        		fireChangeEvent();
        	}
    	}
    }
    
    protected void fireChangeEvent()
    {
    	DanKeyReaderSchluessel lKey;
        if( iActKeyCode == null )
        	lKey = null;
        else
        	lKey = new DanKeyReaderSchluessel( iActKeyCode );
        // Stored before sending, so resendLastKey and the getter match what was fired.
        iKey = lKey;
        
        sendKey( lKey );
    }
    
    protected void sendKey( DanKeyReaderSchluessel pKey )
    {
        if( pKey == null )
            iCommunicator.fireSchluesselDeaktivEvent();
        else
            iCommunicator.fireSchluesselAktivEvent( pKey );
    }

    protected void fireStatus( DanKeyReaderStatus pStatus )
    {
    	// Every call fires, even when the status is unchanged.
    	iStatus = pStatus;
		iCommunicator.fireStatusEvent( pStatus ) ;
    }

    /**
     * Schließet den KeyReader Thread
     */
    public void close()
    {
    	closeOnShutdown();
    }

    /**
     * Schließet den KeyReader Thread
     */
    public void closeOnShutdown()
    {
    	// Only flags are set; the thread finishes its current sleep or read before it stops.
    	sDontTryAgain = true;
    	iStopRequest = true;
    }

    /**
     * Getz den jetzt gespeicherten Schlüssel zurück.
     * 
     * @return DanKeyReaderSchluessel welcher der zuletzt ausgelesene KeyReader Schlüssel ist.
     */
    public DanKeyReaderSchluessel getLastSendedKeyReaderSchluessel()
    {
        return iKey;
    }

    /**
     * Getz den jetzigen Status des KeyReaders zurück.
     * 
     * @return DanKeyReaderStatus welcher der jetzige KeyReader Status ist.
     */
    public DanKeyReaderStatus getLastSendedKeyReaderStatus()
    {
        return iStatus;
    }
    
    protected boolean isFireAllowed()
    {
    	// A subclass can return false to hold back change events; iFiredKeyCode then stays
    	// unchanged, so the pending change fires once this allows it.
    	return true;
    }

    /**
     * Resendet den zuletzt gespeicherten Key
     */
    public void resendLastKey()
    {
		// A null iKey is sent as a deactivation.
		sendKey( iKey );
    }
    
    private void sysError( String info )
    {
    	// Prefixes each message with the host name, so output from several connections can be told
    	// apart.
    	System.err.println( "RemoteKeyReader(" + iClientName + "), " + info );
    }

}
