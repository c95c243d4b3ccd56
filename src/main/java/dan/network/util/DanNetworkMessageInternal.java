/*
 * Control message sent by the connection layer itself, such as handshake and keep-alive. Its type
 * byte replaces the external type in the frame header, so it must differ from the external type 0.
 */
package dan.network.util;

import dan.network.DanNetworkMessageDefault;

public class DanNetworkMessageInternal extends DanNetworkMessageDefault{

	public static final byte KEEP_ALIVE = 'A';
	public static final byte HANDSHAKE = 'B';
	public static final byte HANDSHAKE_OK = 'C';
	public static final byte HANDSHAKE_FALSE = 'D';
	public static final byte COMMUNICATION_OPEN = 'E';
	
	
	private byte iNetworkMessageType;
	
	/**
	 * The payload is null, which sendMessage frames as an empty payload.
	 */
	public DanNetworkMessageInternal(byte pNetworkMessageType){
		this(pNetworkMessageType, null);
	}
	
	public DanNetworkMessageInternal(byte pNetworkMessageType, byte[] pMessage){
		super(pMessage);
		iNetworkMessageType = pNetworkMessageType;
	}
	
	public byte getNetworkMessageType() {
		return iNetworkMessageType;
	}



	
	
}
