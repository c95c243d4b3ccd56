/*
 * Connects to a key reader adapter over the network and turns what it sends into communicator
 * events. The constructor builds an anonymous listener and a DanNetworkClient configured from
 * KeyReaderProperties, then starts the client. The listener maps open to statusRunning, closed to
 * statusError, and each message to key and status events. iStatus and iKey hold the last state, so
 * the getters and resendLastKey can replay it. Every event goes through a null check on
 * iCommunicator, so once close or closeOnShutdown clears it, nothing more is passed on.
 */
package dan.keyreader.remote;

import dan.keyreader.DanKeyReaderAdapterMessage;
import dan.keyreader.DanKeyReaderAdapterMessageFactory;
import dan.keyreader.DanKeyReaderCommunicator;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.DanKeyReaderDriver;
import dan.keyreader.util.KeyReaderProperties;
import dan.network.DanNetworkClient;
import dan.network.DanNetworkConnectionHandler;
import dan.network.listeners.DanNetworkClientListener;

public class DanKeyReaderRemoteConnection implements DanKeyReaderDriver
{
	private static final boolean DEBUG = false;
	
	protected DanKeyReaderCommunicator iCommunicator;
	protected DanNetworkClient<DanKeyReaderAdapterMessage> iClient;

    /** Speichert den jetzigen KeyReader status */
    protected DanKeyReaderStatus iStatus;

    /** Speichert den aktuellen Auszulesenden KeyReaderSchlüssel */
    protected DanKeyReaderSchluessel iKey;
    
	/**
	 * Returns a new instance on each call; synchronized only serializes construction, and nothing
	 * is cached.
	 */
	public static synchronized DanKeyReaderRemoteConnection getRemoteConnection( String pClientName, int pPortNr, DanKeyReaderCommunicator pCommunicator )
	{
		return new DanKeyReaderRemoteConnection( pClientName, pPortNr, pCommunicator );
	}

    /**
     * Konstruktor welcher alle Objecte erzeugt
     * 
     * @param pCommunicator
     */
    protected DanKeyReaderRemoteConnection( String pClientName, int pPortNr, DanKeyReaderCommunicator pCommunicator )
    {
    	iCommunicator = pCommunicator;
        
        // The listener must exist before iClient, because the client takes it in its constructor;
        // its callbacks call back into this connection's status and key methods.
        DanNetworkClientListener<DanKeyReaderAdapterMessage> lListener = new DanNetworkClientListener<DanKeyReaderAdapterMessage>()
        {
			// Holds the handler the network client passes in; this field shadows the outer iClient
			// inside the listener.
			private DanNetworkConnectionHandler<DanKeyReaderAdapterMessage> iClient;

			@Override
			public void setDanNetworkConnectionHandler( DanNetworkConnectionHandler<DanKeyReaderAdapterMessage> pClient )
			{
				iClient = pClient;
			}
			
			@Override
			public void closed()
			{
				statusError();
			}
			
			@Override
			public void handleMessage( DanKeyReaderAdapterMessage pMessage )
			{
            	// A message may carry a key, a status, both or neither; a key is handled before a
            	// status.
            	if( pMessage.hasKey() )
            	{
            		DanKeyReaderSchluessel lKey = pMessage.getKey();
            		setKeyReaderSchluessel( lKey );
            	}
            	
            	if( pMessage.hasStatus()  )
            	{
            		// A status from a message is forwarded directly and not stored, so
            		// getLastSendedKeyReaderStatus still reports the last state set by the status
            		// methods below.
            		DanKeyReaderStatus lStatus = pMessage.getStatus();
            		if( iCommunicator != null )
            		{
            			iCommunicator.fireStatusEvent( lStatus);
            		}
            	}
            }
			
			@Override
			public void open()
			{
				statusRunning();
			}
		};
		
		iClient = new DanNetworkClient<DanKeyReaderAdapterMessage>( lListener, DanKeyReaderAdapterMessageFactory.getInstance(), pClientName, pPortNr );
    	// The initializing time is only set when configured; otherwise the client keeps its own
    	// setting.
    	if( KeyReaderProperties.getInstance().getNewClientTimeout()  != null )
    		iClient.setTimeforInitializing( KeyReaderProperties.getInstance().getNewClientTimeout() );
    	iClient.setMaxErrorCountRead( KeyReaderProperties.getInstance().getIgnoreRead() );
    	iClient.setMaxErrorCountWrite( KeyReaderProperties.getInstance().getRepeatWrite() );
    	// Called after all settings are applied, so the client starts with the configured timeout
    	// and error counts.
    	iClient.startClient();
    }

    /**
     * @param pKey neuer Schlüssel, oder null wenn kein Schlüssel aktiv ist
     */
    protected void setKeyReaderSchluessel( DanKeyReaderSchluessel pKey )
    {
    	// Stored before firing, so a listener that calls getLastSendedKeyReaderSchluessel during
    	// the event sees the new key.
    	iKey = pKey;
    	if( pKey != null)
    	{
    		if( iCommunicator != null )
        		iCommunicator.fireSchluesselAktivEvent( pKey );
    	}
    	else
    	{
    		if( iCommunicator != null )
        		iCommunicator.fireSchluesselDeaktivEvent();
    	}
    }
    
    /**
     * Setz den Status des KeyReaders auf fehler
     */
    protected void statusError()
    {
        // Only a change of state fires. For example, if the status is RUNNING and closed arrives
        // twice, the first call fires ERROR and a key-deactivated event, and the second does
        // nothing.
        if( iStatus != DanKeyReaderStatus.ERROR )
        {
            iStatus = DanKeyReaderStatus.ERROR;
            if( iCommunicator != null )
            	iCommunicator.fireStatusEvent( iStatus );
            setKeyReaderSchluessel( null );
        }
    }

    /**
     * Setz den Status des KeyReaders auf In Gebrauch
     */
    protected void statusInUse()
    {
        if( iStatus != DanKeyReaderStatus.IN_USE )
        {
            iStatus = DanKeyReaderStatus.IN_USE;
            if( iCommunicator != null )
            	iCommunicator.fireStatusEvent( iStatus );
            setKeyReaderSchluessel( null );
        }
    }

    /**
     * Setz den Status des KeyReaders auf Timeout
     */
    protected void statusTimeout()
    {
        if( iStatus != DanKeyReaderStatus.TIMEOUT )
        {
            iStatus = DanKeyReaderStatus.TIMEOUT;
            if( iCommunicator != null )
            	iCommunicator.fireStatusEvent( iStatus );
            setKeyReaderSchluessel( null );
        }
    }

    /**
     * Setz den Status des KeyReaders auf Läuft
     */
    protected void statusRunning()
    {
        // Unlike the other status methods, this one keeps the stored key.
        if( iStatus != DanKeyReaderStatus.RUNNING )
        {
            iStatus = DanKeyReaderStatus.RUNNING;
            if( iCommunicator != null )
            	iCommunicator.fireStatusEvent( iStatus );
        }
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
     * Resendet den zuletzt gespeicherten Key
     */
    public void resendLastKey()
    {
		// Replays the stored state: a deactivated event when no key is held, otherwise the same
		// key object again.
		if ( iKey == null )
		{
			if( iCommunicator != null )
        		iCommunicator.fireSchluesselDeaktivEvent();
		}
		else
		{
			if( iCommunicator != null )
        		iCommunicator.fireSchluesselAktivEvent( iKey );
		}
    }
    
    /**
     * Schließt die Verbindung zum KeyReader
     */
    public void close()
    {
    	// The guard makes repeat calls do nothing, since iClient is null after the first.
    	if( iClient != null )
    	{
    		iClient.close();
			iClient = null;
			// Clearing the communicator stops any later callbacks from the client being forwarded.
			iCommunicator = null;
    	}
    }
    
    /**
     * Schließt die Verbindung zum KeyReader, ohne danach noch Ereignisse weiterzugeben.
     */
    public void closeOnShutdown()
    {
    	// Cleared before close, so no event the client raises while closing is forwarded.
    	iCommunicator = null;
    	close();
    }

}
