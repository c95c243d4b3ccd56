package dan.keyreader.events;

/**
 * KeyReader Listener, der zusätzlich den zuletzt erhaltenen Status und Schlüssel liefert.
 * 
 */
public interface DanKeyReaderListenerWithStatus extends DanKeyReaderListener
{
	/**
	 * Getz den aktuellen KeyReader Status zurück
	 * 
	 * 
	 * @return Aktuelle KeyReader Status
	 */
	public DanKeyReaderStatus getLastKeyReaderStatus();
	
	/**
	 * Getz den aktuellen KeyReader Schlüssel zurück
	 * 
	 * 
	 * @return Aktuelle KeyReader Schlüssel
	 */
	public DanKeyReaderSchluessel getLastKeyReaderSchluessel();
	
}
