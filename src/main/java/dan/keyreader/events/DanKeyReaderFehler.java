package dan.keyreader.events;

/**
 * Fehler interface für KeyReader fehler.
 * 
 */
public interface DanKeyReaderFehler
{

}
