package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The KeyReaderAdapter program (own JVM, under the display) forwards its reader's keys to a
 * remote-mode key reader in this JVM.
 */
class AdapterForwardingTest {

  /**
   * DanKeyReaderTest in its own JVM: prints its key and status fields after the given seconds.
   */
  public static class Client {
    public static void main(String[] pArgs) throws Exception {
      List<JTextField> lFields = StandIns.showTestWindow();
      Thread.sleep(Integer.parseInt(pArgs[0]) * 1000L);
      System.out.println("key=" + lFields.get(0).getText() + " status=" + lFields.get(1).getText());
      System.exit(0);
    }
  }

  @Test
  void remoteClientFailsWithoutAdapterThenGetsItsKeys() throws Exception {
    // The reader process, the adapter, this JVM and the second client all share this one
    // directory, so their ports, key file, console output and log sit side by side.
    Path lDir = Files.createTempDirectory("dan-keyreader");
    Path lPort = StandIns.port(lDir);
    Path lKeyFile = lDir.resolve("key");
    // One free port number for the adapter, this JVM and the second client, so all three meet on
    // it.
    String lNetworkPort = "-Dkeyreader.port=" + StandIns.freePort();
    List<String> lSettings = new ArrayList<>(StandIns.portSettings(lPort));
    lSettings.add(lNetworkPort);
    // Set before attach(), since the key reader reads its settings when first used.
    StandIns.setProperties(List.of("-Dclientname=localhost", lNetworkPort));

    EventRecorder lEvents = EventRecorder.attach();
    // With no adapter listening yet, the remote reader must first report Fehler.
    lEvents.await("status:Fehler", 15);

    Process lReader = StandIns.addimatReader(lPort, lKeyFile);
    Process lAdapter = StandIns.java(lDir, lSettings, "dan.util.security.KeyReaderAdapter");
    try {
      lEvents.await("status:Läuft", 20);
      // the "no key" sent on connecting, then the one the adapter's running reader repeats
      lEvents.clear();
      lEvents.await("removed", 10);
      lEvents.await("removed", 10);

      StandIns.insertKey(lKeyFile, StandIns.KEY);
      lEvents.await("key:" + StandIns.KEY, 5);
      // a client that connects while the key is inserted is sent that key
      Path lOtherClient = Files.createDirectory(lDir.resolve("client"));
      // Blocks until Client exits, about four seconds after its window opened; its argument is
      // that wait in seconds.
      StandIns.java(lOtherClient, List.of("-Dclientname=localhost", lNetworkPort), Client.class.getName(), "4").waitFor();
      String lOtherClientShows = Files.readString(lOtherClient.resolve("console.txt"));
      assertTrue(lOtherClientShows.contains("key=" + StandIns.KEY + " status=Läuft"), lOtherClientShows);

      Files.delete(lKeyFile);
      lEvents.await("removed", 5);
    } finally {
      lAdapter.destroy();
      lReader.destroy();
    }
    // Read only after both processes are stopped; the adapter writes this log into its working
    // directory lDir.
    String lLog = Files.readString(lDir.resolve("KeyReaderAdapter.log"));
    assertTrue(lLog.contains("Java-Version"), lLog);
  }
}
