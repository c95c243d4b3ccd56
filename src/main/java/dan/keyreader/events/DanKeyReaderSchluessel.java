package dan.keyreader.events;

/**
 * KeyReaderSchluessel welcher den eigentlichen Schlüssel enthält
 * 
 */
public class DanKeyReaderSchluessel
{
	/**
	 * Kept as given, including null; no format check is made here.
	 */
	private String iKeyCode;
	
    /**
     * Konstruktor für KeyReaderSchluessel
     * 
     * @param pKeyCode Schlüssel Code
     */
	public DanKeyReaderSchluessel(String pKeyCode)
	{
		iKeyCode = pKeyCode;
	}
	public String getKeyCode()
	{
		return iKeyCode;
	}
}
