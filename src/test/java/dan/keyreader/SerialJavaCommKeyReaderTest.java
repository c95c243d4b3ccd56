package dan.keyreader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Serial (COM) reader through javax.comm, the default key.lib, with the reader stand-in.
 */
class SerialJavaCommKeyReaderTest {

  @Test
  void keyAndRemoval() throws Exception {
    Path lDir = Files.createTempDirectory("dan-keyreader");
    Path lPort = StandIns.port(lDir);
    Path lKeyFile = lDir.resolve("key");
    Process lReader = StandIns.addimatReader(lPort, lKeyFile);
    try {
      // No key.lib is set, so the default javax.comm is used; the settings must be in place before
      // the first getInstance.
      StandIns.setProperties(StandIns.portSettings(lPort));
      // as the adapter does: the login mask is activated only once its window has opened, here
      // after the reader already runs
      EventRecorder lEvents = new EventRecorder();
      DanKeyReaderImplementation.getInstance().addKeyReaderListener(lEvents);
      lEvents.await("status:Läuft", 15);
      // Activated only after Läuft, the other way round from EventRecorder.attach.
      DanKeyReaderImplementation.getInstance().activateLoginMask();

      StandIns.insertKey(lKeyFile, StandIns.KEY);
      lEvents.await("key:" + StandIns.KEY, 5);
      Files.delete(lKeyFile);
      lEvents.await("removed", 5);
    } finally {
      lReader.destroy();
    }
  }
}
