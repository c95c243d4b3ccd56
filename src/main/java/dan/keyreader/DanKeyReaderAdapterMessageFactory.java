/*
 * Encodes key and status events as typed byte messages and decodes received bytes back into tagged
 * messages. Each message starts with an integer type code. Types 1 and 3 are followed by a string,
 * the key code or the status code, while types 2 and 4 carry nothing more. One shared instance is
 * reached through getInstance, and getHandshake names the handshake the network layer uses for
 * this format.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.network.DanNetworkHandshake;
import dan.network.DanNetworkMessageAbstractFactory;
import dan.network.DanNetworkMessageByteReader;
import dan.network.DanNetworkMessageByteWriter;

public class DanKeyReaderAdapterMessageFactory implements DanNetworkMessageAbstractFactory<DanKeyReaderAdapterMessage> {

  private static DanKeyReaderAdapterMessageFactory sDanKeyReaderAdapterMessageFactory = new DanKeyReaderAdapterMessageFactory();
  /**
   * Type codes written first in each message; the getMessage methods and get must agree on these
   * numbers.
   */
  private static Integer TYPE_KEY_STANDARD = new Integer(1);
  private static Integer TYPE_KEY_NO_KEY = new Integer(2);
  private static Integer TYPE_STATUS = new Integer(3);
  private static Integer TYPE_NO_STATUS = new Integer(4);
  private static Integer TYPE_ERROR = new Integer(5);
  private static Integer TYPE_NO_ERROR = new Integer(6);

  public static DanKeyReaderAdapterMessageFactory getInstance() {
    return sDanKeyReaderAdapterMessageFactory;
  }

  private DanKeyReaderAdapterMessageFactory() { }

  public DanKeyReaderAdapterMessage getMessage(
      DanKeyReaderSchluessel pKey
  ) throws Exception {
    DanNetworkMessageByteWriter lWriter = new DanNetworkMessageByteWriter();
    if(pKey == null) {
      lWriter.addInteger(TYPE_KEY_NO_KEY);
    } else {
      lWriter.addInteger(TYPE_KEY_STANDARD);
      lWriter.addString(pKey.getKeyCode());
    }
    // The outgoing message has neither flag set; only get attaches a decoded key or status.
    return new DanKeyReaderAdapterMessage(lWriter.getMessage());
  }

  public DanKeyReaderAdapterMessage getMessage(
      DanKeyReaderStatus pStatus
  ) throws Exception {
    DanNetworkMessageByteWriter lWriter = new DanNetworkMessageByteWriter();
    if(pStatus == null) {
      lWriter.addInteger(TYPE_NO_STATUS);
    } else {
      lWriter.addInteger(TYPE_STATUS);
      lWriter.addString(pStatus.getCode());
    }
    // As with keys, the encoded status message carries only bytes and no flag.
    return new DanKeyReaderAdapterMessage(lWriter.getMessage());
  }

  @Override
  public DanNetworkHandshake getHandshake() {
    return DanNetworkHandshake.KEY_ADAPTER_1;
  }

  @Override
  public DanKeyReaderAdapterMessage get(
      byte[] pBytes
  ) throws Exception {
    DanNetworkMessageByteReader lReader = new DanNetworkMessageByteReader(pBytes);
    Integer lType = lReader.getInteger();
    if(TYPE_KEY_STANDARD.equals(lType)) {
      String lKeyStr = lReader.getString();
      DanKeyReaderSchluessel lKey = new DanKeyReaderSchluessel(lKeyStr);
      // The original bytes are kept next to the decoded key.
      return new DanKeyReaderAdapterMessage(pBytes, lKey);
    } else if(TYPE_KEY_NO_KEY.equals(lType)) {
      return new DanKeyReaderAdapterMessage(pBytes, (DanKeyReaderSchluessel)null);
    } else if(TYPE_STATUS.equals(lType)) {
      String lStatusCode = lReader.getString();
      DanKeyReaderStatus lStatus = DanKeyReaderStatus.getStatus(lStatusCode);
      return new DanKeyReaderAdapterMessage(pBytes, lStatus);
    } else if(TYPE_NO_STATUS.equals(lType)) {
      return new DanKeyReaderAdapterMessage(pBytes, (DanKeyReaderStatus)null);
    }
    // Any other type code, including 5 and 6, decodes to null.
    return null;
  }
}
