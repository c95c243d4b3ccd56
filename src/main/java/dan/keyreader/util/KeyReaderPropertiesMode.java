/*
 * Wraps a PORT_MODE setting. Any value other than DEAKTIVE, including null, counts as active.
 */
package dan.keyreader.util;

public class KeyReaderPropertiesMode
{
	private KeyReaderProperties.PORT_MODE iPortMode;
	
	public KeyReaderPropertiesMode(KeyReaderProperties.PORT_MODE pPortMode)
	{
		iPortMode = pPortMode;
	}
	
	public boolean isAktive()
	{
		return iPortMode != KeyReaderProperties.PORT_MODE.DEAKTIVE;
	}
}
