/*
 * Builds a byte message from a sequence of integers and strings, each written as a one-byte length
 * then its text bytes; a null writes a lone zero byte.
 */
package dan.network;

import java.io.ByteArrayOutputStream;

public class DanNetworkMessageByteWriter {

  private ByteArrayOutputStream iOut = new ByteArrayOutputStream();

  public byte[] getMessage() {
    return iOut.toByteArray();
  }

  public void addInteger(final Integer pValue)
    throws Exception {
    writeObject(pValue);
  }

  public void addString(final String pValue)
    throws Exception {
    writeObject(pValue);
  }

  private void writeObject(final Object pValue)
    throws Exception {
    if (pValue == null) {
      writeByte(null);
    }
    else {
      // Integers go through toString, so 42 is written as length 2 followed by '4' and '2'.
      writeByte(pValue.toString().getBytes());
    }
  }

  private void writeByte(final byte[] pByte)
    throws Exception {
    if (pByte == null) {
      iOut.write(0);
    }
    else {
      // The length goes out as a single byte, the form the reader expects.
      iOut.write(pByte.length);
      iOut.write(pByte);
    }
  }
}
