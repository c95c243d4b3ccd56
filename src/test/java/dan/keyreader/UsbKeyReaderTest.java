package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * USB reader (key.type=usb) with the reader stand-in.
 */
class UsbKeyReaderTest {

  @Test
  void portTakenOnlyWhenTheReaderAnswersThenKeys() throws Exception {
    Path lDir = Files.createTempDirectory("dan-keyreader");
    Path lPort = StandIns.port(lDir);
    Path lKeyFile = lDir.resolve("key");
    Process lReader = StandIns.addimatReader(lPort, lKeyFile);
    try {
      // Frozen before the key reader starts, so the port exists but never answers.
      StandIns.signal(lReader, "STOP");
      StandIns.setProperties(Arrays.asList("-Dkey.type=usb"));
      StandIns.setProperties(StandIns.portSettings(lPort));
      EventRecorder lEvents = EventRecorder.attach();
      try {
        List<String> lBefore = lEvents.await("status:Nicht gefunden oder in gebrauch", 15);
        // The port must not be taken as running while the reader is silent.
        assertFalse(lBefore.contains("status:Läuft"), lBefore.toString());
      } finally {
        StandIns.signal(lReader, "CONT");
      }
      // After CONT the key reader must find the reader again on its own, within 20 s.
      lEvents.await("status:Läuft", 20);

      StandIns.insertKey(lKeyFile, StandIns.KEY);
      lEvents.await("key:" + StandIns.KEY, 5);
      lEvents.clear();
      StandIns.insertKey(lKeyFile, StandIns.OTHER_KEY);
      assertEquals(List.of("removed"), lEvents.await("key:" + StandIns.OTHER_KEY, 5));
      Files.delete(lKeyFile);
      lEvents.await("removed", 5);

      // the tail of a text message split after "67A": no key, and the reader goes on
      StandIns.signal(lReader, "STOP");
      try {
        // Written while the reader process is stopped, so no frame of its own goes out in between.
        Files.writeString(Path.of(lPort + ".device"), "B01OUT", StandardOpenOption.WRITE);
        // Half a second for the key reader to take these bytes before the reader resumes.
        Thread.sleep(500);
      } finally {
        StandIns.signal(lReader, "CONT");
      }
      StandIns.insertKey(lKeyFile, StandIns.KEY);
      // A key read after the tail shows the reader still works.
      lEvents.await("key:" + StandIns.KEY, 5);
    } finally {
      lReader.destroy();
    }
  }
}
