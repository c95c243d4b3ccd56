package dan.keyreader.events;

import java.util.ArrayList;

/**
 * KeyReader Status welche vom KeyReader gesendet werden
 * 
 */
public class DanKeyReaderStatus
{
	/**
	 * Must stay declared before the constants: static initialisers run in source order, so each
	 * constructor call below needs this list to exist already.
	 */
	private static final ArrayList<DanKeyReaderStatus> sStatus = new ArrayList<DanKeyReaderStatus>();
	
	// ---------------------------------------- Konstanten -----------------------------------------
    /** Initialisiert den KeyReader */
    public final static DanKeyReaderStatus INITIALISING = new DanKeyReaderStatus("I", "Suche");
    /** KeyReader läuft */
    public final static DanKeyReaderStatus RUNNING = new DanKeyReaderStatus("R", "Läuft");
    /** Nicht gefunden oder in gebrauch */
    public final static DanKeyReaderStatus NOT_FOUND_OR_IN_USE = new DanKeyReaderStatus("X", "Nicht gefunden oder in gebrauch");
    /** Nicht gefunden */
    public final static DanKeyReaderStatus NOT_FOUND = new DanKeyReaderStatus("N", "Nicht gefunden");
    /** KeyReader in gebrauch */
    public final static DanKeyReaderStatus IN_USE = new DanKeyReaderStatus("U", "in gebrauch");
    /** KeyReader Timeout */
    public final static DanKeyReaderStatus TIMEOUT = new DanKeyReaderStatus("T", "Timeout");
    /** KeyReader ausgeschaltet */
    public final static DanKeyReaderStatus KEIN = new DanKeyReaderStatus("K", "Keyreader Ausgeschalted");
    /** KeyReader Fehler */
    public final static DanKeyReaderStatus ERROR = new DanKeyReaderStatus("E", "Fehler");

    /** Speichert den Individuellen Status Kode */
    private String iCode;
    /** Speichert den Anzuzeigenden Status Text */
    private String iDisplay;

	/**
	 * Konstruktor welcher den Status in der Liste aller Status registriert
	 * @param pCode
	 * @param pDisplay
	 */
	private DanKeyReaderStatus(String pCode, String pDisplay)
	{
		iCode = pCode;
		iDisplay = pDisplay;
		// Registration order decides the search order of getStatus; codes are single letters and
		// expected to be unique, so only the first match could ever be returned.
		sStatus.add(this);
	}
	
	/**
	 * Linear search over the registered constants; returns null for an unknown code. A null pCode
	 * also yields null, since equals on a non-null code is false.
	 */
	public static DanKeyReaderStatus getStatus(String pCode)
	{
		for (DanKeyReaderStatus lStatus : sStatus)
		{
			// Called on the registered code, so a null pCode cannot throw here.
			if (lStatus.getCode().equals(pCode))
				return lStatus;
		}
		return null;
	}
	
	/**
	 * Getz den Status Code zurück
	 * @return Status Code
	 */
	public String getCode()
	{
		return iCode;
	}
	
	/**
	 * Getz die Anzuzeigende Status Meldung zurück
	 * @return Anzuzeigende Status Meldung
	 */
	@Override
	public String toString()
	{
		return iDisplay;
	}
}
