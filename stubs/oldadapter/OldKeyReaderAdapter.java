import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

/**
 * Stand-in for the old KeyReaderAdapter program (protocol V3.2.0), which is not part of this code.
 * A TCP server on PORT of this machine; per connection it reads command bytes: '1' answers the
 * version, '2' the key from KEYFILE (absent: -1, reader inactive; empty: 0, no key; else the
 * length and the key bytes written in the file as hex); '0' or any other byte ends the connection.
 *
 * Usage: java OldKeyReaderAdapter.java PORT KEYFILE [VERSION]   (VERSION defaults to V3.2.0)
 */
public class OldKeyReaderAdapter {

  public static void main(String[] pArgs) throws Exception {
    Path lKeyFile = Path.of(pArgs[1]);
    String lVersion = pArgs.length > 2 ? pArgs[2] : "V3.2.0";
    try (ServerSocket lServer = new ServerSocket(Integer.parseInt(pArgs[0]), 50, InetAddress.getLoopbackAddress())) {
      System.err.println("Old KeyReaderAdapter stand-in " + lVersion + " on port " + pArgs[0] + ", key file " + lKeyFile);
      while (true) {
        Socket lSocket = lServer.accept();
        new Thread(() -> serve(lSocket, lKeyFile, lVersion)).start();
      }
    }
  }

  private static void serve(Socket pSocket, Path pKeyFile, String pVersion) {
    try (Socket lSocket = pSocket) {
      DataInputStream lIn = new DataInputStream(lSocket.getInputStream());
      DataOutputStream lOut = new DataOutputStream(lSocket.getOutputStream());
      for (int lCommand = lIn.read(); lCommand == '1' || lCommand == '2'; lCommand = lIn.read()) {
        if (lCommand == '1') {
          lOut.writeUTF(pVersion);
        } else if (!Files.exists(pKeyFile)) {
          lOut.writeInt(-1);
        } else {
          byte[] lKey = HexFormat.of().parseHex(Files.readString(pKeyFile).trim());
          lOut.writeInt(lKey.length);
          lOut.write(lKey);
        }
        lOut.flush();
      }
    } catch (Exception pEx) {
      System.err.println("Connection ended: " + pEx);
    }
  }
}
