/*
 * Shared constants: the adapter version label, property key names, command bytes and an inactive
 * error code.
 */
package dan.keyreader.util;

public interface KeyReaderConst
{
	String KEY_READER_ADAPTER_VERSION = "V4.2.0";
	
	String KEYREADER_USE = "keyreader.use";
	
	byte CMD_BYE = 0x30;
	byte CMD_GET_VERSION = 0x31;
	byte CMD_GET_KEY = 0x32;

	int ERR_INACTIVE = -1;
	
	String CLIENTNAME = "clientname";
}
