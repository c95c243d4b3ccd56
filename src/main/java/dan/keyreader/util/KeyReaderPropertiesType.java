/*
 * Wraps a PORT_TYPE setting as three boolean queries, each true only for its own value, so null or
 * any other value answers false to all.
 */
package dan.keyreader.util;

public class KeyReaderPropertiesType
{
	private KeyReaderProperties.PORT_TYPE iPortType;
	
	public KeyReaderPropertiesType(KeyReaderProperties.PORT_TYPE pPortType)
	{
		iPortType = pPortType;
	}
	
	public boolean isSerial()
	{
		return iPortType == KeyReaderProperties.PORT_TYPE.SERIAL_PORT;
	}
	
	public boolean isUSB()
	{
		return iPortType == KeyReaderProperties.PORT_TYPE.USB_PORT;
	}
	
	public boolean isRemote()
	{
		return iPortType == KeyReaderProperties.PORT_TYPE.REMOTE;
	}
}
