/*
 * Reads values in the form DanNetworkMessageByteWriter writes them: each is a one-byte length
 * followed by that many bytes of text, and a length of zero stands for null.
 */
package dan.network;

import java.io.ByteArrayInputStream;

public class DanNetworkMessageByteReader {
  private ByteArrayInputStream iIn;

  public DanNetworkMessageByteReader(final byte[] pBuffer) {
    iIn = new ByteArrayInputStream(pBuffer);
  }

  public Integer getInteger()
    throws Exception {
    final byte[] lBuffer = getByte();
    if (lBuffer == null) {
      return null;
    }
    // The text holds decimal digits, so the bytes '4','2' give 42; anything else throws
    // NumberFormatException.
    return new Integer(new String(lBuffer));
  }

  public String getString()
    throws Exception {
    final byte[] lBuffer = getByte();
    if (lBuffer == null) {
      return null;
    }
    return new String(lBuffer);
  }

  private byte[] getByte()
    throws Exception {
    final int lLength = iIn.read();
    if (lLength == 0) {
      return null;
    }
    final byte[] lBuffer = new byte[lLength];
    final int lLengthRead = iIn.read(lBuffer);
    // A short read means the buffer ended inside a value.
    if (lLength != lLengthRead) {
      throw new Exception("Fehler beim lesen");
    }
    return lBuffer;
  }
}
