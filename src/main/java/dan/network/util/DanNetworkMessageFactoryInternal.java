/*
 * Eagerly created singleton whose get wraps a type byte and payload into a
 * DanNetworkMessageInternal without checking the type.
 */
package dan.network.util;

import dan.network.DanNetworkMessage;

public class DanNetworkMessageFactoryInternal {

	private static DanNetworkMessageFactoryInternal sDanNetworkMessageFactory = new DanNetworkMessageFactoryInternal();

	public static DanNetworkMessageFactoryInternal getInstance(){
		return sDanNetworkMessageFactory;
	}

	private DanNetworkMessageFactoryInternal(){
		// no code
	}

	public DanNetworkMessage get(byte pType, byte[] pMessage){
		return new DanNetworkMessageInternal(pType, pMessage);
	}
}
