/*
 * Wraps a PORT_OLD_CLIENT setting as boolean queries.
 */
package dan.keyreader.util;

public class KeyReaderPropertiesOldClientCheck
{
	private KeyReaderProperties.PORT_OLD_CLIENT iOldClientCheck;
	
	public KeyReaderPropertiesOldClientCheck(KeyReaderProperties.PORT_OLD_CLIENT pOldClientCheck)
	{
		iOldClientCheck = pOldClientCheck;
	}
	
	public boolean hasOldClientCheck()
	{
		// Both null and NONE mean no check. Any other value, including SERIAL_PORT or USB_PORT,
		// enables it.
		return iOldClientCheck != null && iOldClientCheck != KeyReaderProperties.PORT_OLD_CLIENT.NONE;
	}

	public boolean hasOldClientCheckSerial()
	{
		return iOldClientCheck == KeyReaderProperties.PORT_OLD_CLIENT.SERIAL_PORT;
	}
	
	public boolean hasOldClientCheckUSB()
	{
		return iOldClientCheck == KeyReaderProperties.PORT_OLD_CLIENT.USB_PORT;
	}
}
