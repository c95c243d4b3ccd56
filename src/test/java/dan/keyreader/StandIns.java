package dan.keyreader;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

/**
 * Starts the stand-ins of stubs/ and further JVMs the way a person does, and drives them.
 */
final class StandIns {

  /**
   * Twelve hex digits, the six key bytes of a reader frame.
   */
  static final String KEY = "0A0B0C0D0E0F";
  /** Only bytes of 0x80 and above, as real key IDs can have. */
  static final String OTHER_KEY = "8090A0B0C0D0";

  private StandIns() {
  }

  /**
   * A short port name of this JVM's own: the serial library locks a port by its last name part.
   */
  static Path port(Path pDir) {
    // The pid keeps ports of test JVMs running side by side apart.
    return pDir.resolve("ttyDK" + ProcessHandle.current().pid());
  }

  /**
   * The Addimat reader stand-in at PORT, answering with the key in KEYFILE; returns once the port
   * is there.
   */
  static Process addimatReader(Path pPort, Path pKeyFile) throws Exception {
    Process lProcess = new ProcessBuilder("bash", "stubs/addimat-reader", pPort.toString(), pKeyFile.toString())
      .redirectErrorStream(true).redirectOutput(pPort.resolveSibling("addimat-reader.txt").toFile()).start();
    // Up to 150 × 100 ms = 15 s for the port to appear; returns even if it never does.
    for (int i = 0; i < 150 && !Files.exists(pPort); i++) {
      Thread.sleep(100);
    }
    return lProcess;
  }

  static Process oldAdapter(int pPort, Path pKeyFile, String pVersion) throws Exception {
    Process lProcess = new ProcessBuilder("bash", "stubs/old-keyreader-adapter", "" + pPort, pKeyFile.toString(), pVersion)
      .redirectErrorStream(true).redirectOutput(pKeyFile.resolveSibling("old-adapter-" + pVersion + ".txt").toFile()).start();
    // Up to 15 s; each check is a real connection that the server accepts and then sees closed.
    for (int i = 0; i < 150 && !isListening(pPort); i++) {
      Thread.sleep(100);
    }
    return lProcess;
  }

  private static boolean isListening(int pPort) {
    try (Socket lSocket = new Socket("localhost", pPort)) {
      return true;
    } catch (IOException pEx) {
      return false;
    }
  }

  /**
   * The settings by which the programs find the port on Linux.
   */
  static List<String> portSettings(Path pPort) {
    // All three settings name the same path.
    return Arrays.asList("-Dlinux.device.source=" + pPort, "-Dlinux.device.name=" + pPort, "-Dgnu.io.rxtx.SerialPorts=" + pPort);
  }

  /**
   * Sets -D style settings in this JVM, before the key reader is first used.
   */
  static void setProperties(List<String> pSettings) {
    for (String lSetting : pSettings) {
      // Drops the leading "-D" and splits at the first '=' only, so a value may hold '='; an entry
      // without '=' throws ArrayIndexOutOfBoundsException.
      String[] lPair = lSetting.substring(2).split("=", 2);
      System.setProperty(lPair[0], lPair[1]);
    }
  }

  static void insertKey(Path pKeyFile, String pHex) throws IOException {
    Path lTemp = Files.writeString(pKeyFile.resolveSibling("key.tmp"), pHex);
    // Written beside the key file and moved in atomically, so the reader never reads a
    // half-written key.
    Files.move(lTemp, pKeyFile, StandardCopyOption.ATOMIC_MOVE);
  }

  static void signal(Process pProcess, String pSignal) throws Exception {
    // Runs the system's kill command; STOP freezes the process and CONT resumes it.
    new ProcessBuilder("kill", "-" + pSignal, "" + pProcess.pid()).inheritIO().start().waitFor();
  }

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free port, which is closed again before the number is used.
    try (ServerSocket lSocket = new ServerSocket(0)) {
      return lSocket.getLocalPort();
    }
  }

  /**
   * Opens the DanKeyReaderTest window as its main does and returns its key and status fields.
   */
  static List<JTextField> showTestWindow() throws Exception {
    List<JTextField> lFields = new ArrayList<>();
    // Built on the event dispatch thread; invokeAndWait returns only once the fields are
    // collected.
    EventQueue.invokeAndWait(() -> {
      DanKeyReaderTest lWindow = new DanKeyReaderTest();
      lWindow.setVisible(true);
      for (Component lComponent : lWindow.getContentPane().getComponents()) {
        // Fields in content-pane order; callers take the first as key and the second as status.
        if (lComponent instanceof JTextField) {
          lFields.add((JTextField) lComponent);
        }
      }
    });
    return lFields;
  }

  /**
   * A program of this project in its own JVM, working directory pDir, console output in
   * pDir/console.txt.
   */
  static Process java(Path pDir, List<String> pSettings, String pMainClass, String... pArgs) throws IOException {
    List<String> lCommand = new ArrayList<>();
    // The same java executable as this JVM, else java from the PATH.
    lCommand.add(ProcessHandle.current().info().command().orElse("java"));
    lCommand.add("-cp");
    lCommand.add(System.getProperty("java.class.path"));
    lCommand.addAll(pSettings);
    lCommand.add(pMainClass);
    lCommand.addAll(Arrays.asList(pArgs));
    // Error output is merged in, and console.txt is overwritten at each start in pDir.
    return new ProcessBuilder(lCommand).directory(pDir.toFile()).redirectErrorStream(true)
      .redirectOutput(pDir.resolve("console.txt").toFile()).start();
  }
}
