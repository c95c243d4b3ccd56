/*
 * Identifies a protocol by a type and version pair; each instance registers itself in
 * sHandshakeList, and getHandshake reads a pair from received bytes and returns the registered
 * instance that matches, or null for an unknown pair.
 */
package dan.network;

import java.util.ArrayList;

public class DanNetworkHandshake {

  /**
   * Must be declared before KEY_ADAPTER_1: static fields initialize in text order, and the
   * constructor adds to this list.
   */
  private static ArrayList<DanNetworkHandshake> sHandshakeList = new ArrayList<DanNetworkHandshake>();
  public static final DanNetworkHandshake KEY_ADAPTER_1 = new DanNetworkHandshake(1, 1);
  private int iType;
  private int iVersion;

  public static DanNetworkHandshake getHandshake(final byte[] pBytes)
    throws Exception {
    final DanNetworkMessageByteReader lReader = new DanNetworkMessageByteReader(pBytes);
    final int lType = lReader.getInteger().intValue();
    final int lVersion = lReader.getInteger().intValue();
    for (final DanNetworkHandshake lHandshake : sHandshakeList) {
      if (lType == lHandshake.getType() && lVersion == lHandshake.getVersion()) {
        return lHandshake;
      }
    }
    return null;
  }

  private DanNetworkHandshake(final int pType, final int pVersion) {
    iType = pType;
    iVersion = pVersion;
    sHandshakeList.add(this);
  }

  /**
   * Encoded with DanNetworkMessageByteWriter; for type 1, version 1 the result is the length byte
   * 1, the character '1', the length byte 1, then '1'.
   */
  public byte[] getBytes()
    throws Exception {
    final DanNetworkMessageByteWriter lWriter = new DanNetworkMessageByteWriter();
    lWriter.addInteger(Integer.valueOf(iType));
    lWriter.addInteger(Integer.valueOf(iVersion));

    return lWriter.getMessage();
  }

  private int getType() {
    return iType;
  }

  private int getVersion() {
    return iVersion;
  }
}
