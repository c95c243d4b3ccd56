/*
 * Wraps a PORT_DEBUG setting as boolean queries. Any value other than DEAKTIVE, including null,
 * counts as active, while full and short each match one value.
 */
package dan.keyreader.util;

public class KeyReaderPropertiesDebug
{
	private KeyReaderProperties.PORT_DEBUG iPortDebug;
	
	public KeyReaderPropertiesDebug(KeyReaderProperties.PORT_DEBUG pPortDebug)
	{
		iPortDebug = pPortDebug;
	}
	
	public boolean isAktive()
	{
		return iPortDebug != KeyReaderProperties.PORT_DEBUG.DEAKTIVE;
	}
	
	public boolean isFull()
	{
		return iPortDebug == KeyReaderProperties.PORT_DEBUG.FULL;
	}
	
	public boolean isShort()
	{
		return iPortDebug == KeyReaderProperties.PORT_DEBUG.SHORT;
	}
}
