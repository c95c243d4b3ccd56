import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in for the Addimat key reader device, which cannot be had here. It links PORT to a pty
 * pair with socat, opens the other end (PORT.device) and answers every request byte '1' with the
 * 9-byte frame 0x02, six key bytes, 0x03, XOR of the six key bytes. The key is read from KEYFILE
 * at each request (12 hex digits); an absent or empty file means no key: six zero bytes.
 *
 * Usage: java AddimatReader.java PORT KEYFILE
 */
public class AddimatReader {

  public static void main(String[] pArgs) throws Exception {
    Path lDevice = Path.of(pArgs[0] + ".device");
    Path lKeyFile = Path.of(pArgs[1]);
    Process lSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pArgs[0], "pty,raw,echo=0,link=" + lDevice)
      .inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(lSocat::destroy));
    for (int i = 0; i < 50 && !Files.exists(lDevice); i++) {
      Thread.sleep(100);
    }
    System.err.println("Addimat reader stand-in at " + pArgs[0] + ", key file " + lKeyFile);
    try (InputStream lIn = new FileInputStream(lDevice.toFile()); OutputStream lOut = new FileOutputStream(lDevice.toFile())) {
      for (int lByte = lIn.read(); lByte >= 0; lByte = lIn.read()) {
        if (lByte == '1') {
          lOut.write(frame(readKey(lKeyFile)));
          lOut.flush();
        }
      }
    }
  }

  private static byte[] readKey(Path pKeyFile) throws Exception {
    String lHex = Files.exists(pKeyFile) ? Files.readString(pKeyFile).trim() : "";
    return Arrays.copyOf(HexFormat.of().parseHex(lHex), 6);
  }

  private static byte[] frame(byte[] pKey) {
    byte[] lFrame = new byte[9];
    lFrame[0] = 0x02;
    System.arraycopy(pKey, 0, lFrame, 1, 6);
    lFrame[7] = 0x03;
    for (byte lKeyByte : pKey) {
      lFrame[8] ^= lKeyByte;
    }
    return lFrame;
  }
}
