package dan.keyreader.events;

/**
 * Listener interface für KeyReader. Wird über Fehler, Statusänderungen sowie aktivierte und
 * deaktivierte Schlüssel benachrichtigt.
 * 
 */
public interface DanKeyReaderListener
{
	public void fehler( DanKeyReaderFehler pFehler );
	
	public void status( DanKeyReaderStatus pStatus );
	
	public void schluesselAktiv( DanKeyReaderSchluessel pSchluessel );
	
	/**
	 * Called with no argument; the key that was active before is not passed along.
	 */
	public void schluesselDeaktiv();
}
