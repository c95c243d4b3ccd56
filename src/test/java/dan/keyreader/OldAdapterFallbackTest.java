package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Remote mode with keyreader.old.client.check=serial falls back to the old adapter's protocol,
 * against the old adapter stand-in.
 */
class OldAdapterFallbackTest {

  @Test
  void otherVersionRefusedThenKeysFromTheOldAdapter() throws Exception {
    Path lKeyFile = Files.createTempDirectory("dan-keyreader").resolve("key");
    int lPort = StandIns.freePort();
    ByteArrayOutputStream lErr = new ByteArrayOutputStream();
    PrintStream lOrgErr = System.err;
    // The update hint is read from System.err, so that stream is captured here, and the finally
    // puts the real stream back.
    System.setErr(new PrintStream(lErr, true));
    StandIns.setProperties(List.of("-Dclientname=localhost", "-Dkeyreader.port=" + lPort, "-Dkeyreader.old.client.check=serial"));

    Process lOldAdapter = StandIns.oldAdapter(lPort, lKeyFile, "V3.1.0");
    EventRecorder lEvents;
    try {
      lEvents = EventRecorder.attach();
      List<String> lBefore = lEvents.await("status:Nicht gefunden oder in gebrauch", 15);
      assertTrue(lBefore.contains("status:Fehler"), lBefore.toString());
      // printed just after the status is fired
      for (int i = 0; i < 20 && !lErr.toString().contains("Update KeyReaderAdapter"); i++) {
        Thread.sleep(100);
      }
      assertTrue(lErr.toString().contains("RemoteKeyReader(localhost), Update KeyReaderAdapter: V3.1.0 --> V3.2.0"), lErr.toString());
    } finally {
      System.setErr(lOrgErr);
      lOldAdapter.destroy();
      lOldAdapter.waitFor();
    }

    lOldAdapter = StandIns.oldAdapter(lPort, lKeyFile, "V3.2.0");
    try {
      lEvents.await("status:Läuft", 20);
      StandIns.insertKey(lKeyFile, StandIns.KEY);
      lEvents.await("key:" + StandIns.KEY, 5);
      Files.delete(lKeyFile);
      lEvents.await("removed", 5);
    } finally {
      lOldAdapter.destroy();
    }
  }
}
