package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The KeyReaderAdapter program (own JVM, under the display) forwards its reader's keys to a
 * remote-mode key reader in this JVM.
 */
class AdapterForwardingTest {

  @Test
  void remoteClientFailsWithoutAdapterThenGetsItsKeys() throws Exception {
    Path lDir = Files.createTempDirectory("dan-keyreader");
    Path lPort = lDir.resolve("ttyADDIMAT");
    Path lKeyFile = lDir.resolve("key");
    List<String> lSettings = new ArrayList<>(StandIns.portSettings(lPort));
    lSettings.add("-Dkeyreader.port=" + StandIns.freePort());
    StandIns.setProperties(List.of("-Dclientname=localhost", lSettings.get(lSettings.size() - 1)));

    EventRecorder lEvents = EventRecorder.attach();
    lEvents.await("status:Fehler", 15);

    Process lReader = StandIns.addimatReader(lPort, lKeyFile);
    Process lAdapter = StandIns.java(lDir, lSettings, "dan.util.security.KeyReaderAdapter");
    try {
      lEvents.await("status:Läuft", 20);
      // the adapter's reader runs once it passes on its periodic "no key"
      lEvents.clear();
      lEvents.await("removed", 10);

      StandIns.insertKey(lKeyFile, StandIns.KEY);
      lEvents.await("key:" + StandIns.KEY, 5);
      Files.delete(lKeyFile);
      lEvents.await("removed", 5);
    } finally {
      lAdapter.destroy();
      lReader.destroy();
    }
    String lLog = Files.readString(lDir.resolve("KeyReaderAdapter.log"));
    assertTrue(lLog.contains("Java-Version"), lLog);
  }
}
