package dan.keyreader.util;

public class KeyReaderPropertiesOldClientCheck
{
	private KeyReaderProperties.PORT_OLD_CLIENT iPortMode;
	
	public KeyReaderPropertiesOldClientCheck(KeyReaderProperties.PORT_OLD_CLIENT pPortMode)
	{
		iPortMode = pPortMode;
	}
	
	/**
	 * Null and NONE both mean no check; unlike the other wrappers, null is tested explicitly.
	 */
	public boolean hasOldClientCheck()
	{
		return iPortMode != null && iPortMode != KeyReaderProperties.PORT_OLD_CLIENT.NONE;
	}

	public boolean hasOldClientCheckSerial()
	{
		return iPortMode == KeyReaderProperties.PORT_OLD_CLIENT.SERIAL_PORT;
	}
	
	public boolean hasOldClientCheckUSB()
	{
		return iPortMode == KeyReaderProperties.PORT_OLD_CLIENT.USB_PORT;
	}
}
