/*
 * Wraps a PORT_LIB setting as boolean queries, each true only for its one matching value, so a
 * null setting answers false to all three.
 */
package dan.keyreader.util;

public class KeyReaderPropertiesLib
{
	private KeyReaderProperties.PORT_LIB iLib;
	
	public KeyReaderPropertiesLib(KeyReaderProperties.PORT_LIB pLib)
	{
		iLib = pLib;
	}
	
	public boolean isJavaCom()
	{
		return iLib == KeyReaderProperties.PORT_LIB.JAVACOM;
	}
	
	public boolean isRXTX()
	{
		return iLib == KeyReaderProperties.PORT_LIB.RXTX;
	}
	
	public boolean isNone()
	{
		return iLib == KeyReaderProperties.PORT_LIB.NONE;
	}
}
