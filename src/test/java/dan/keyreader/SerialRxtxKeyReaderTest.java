package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Serial (COM) reader through RXTX with the reader stand-in, with key.threading.change.2 (polling
 * first waits for the reader to be ready); the steps build on each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialRxtxKeyReaderTest {

  private static Path sPort;
  private static Path sKeyFile;
  private static Process sReader;
  private static EventRecorder sEvents;

  @BeforeAll
  static void noReaderYet() throws Exception {
    Path lDir = Files.createTempDirectory("dan-keyreader");
    sPort = StandIns.port(lDir);
    sKeyFile = lDir.resolve("key");
    StandIns.setProperties(Arrays.asList("-Dkey.type=serial", "-Dkey.lib=rxtx", "-Dkey.threading.change.2=true"));
    // Both calls add to the same system properties, and nothing is cleared between them.
    StandIns.setProperties(StandIns.portSettings(sPort));
    sEvents = EventRecorder.attach();
  }

  @AfterAll
  static void stopReader() {
    sReader.destroy();
  }

  @Test
  @Order(1)
  void notFoundUntilTheReaderAnswers() throws Exception {
    sEvents.await("status:Nicht gefunden oder in gebrauch", 15);

    sReader = StandIns.addimatReader(sPort, sKeyFile);

    sEvents.await("status:Läuft", 15);
  }

  @Test
  @Order(2)
  void keyRemovalAndOtherKey() throws Exception {
    StandIns.insertKey(sKeyFile, StandIns.KEY);
    sEvents.await("key:" + StandIns.KEY, 5);

    sEvents.clear();
    Files.delete(sKeyFile);
    // Timed from the delete: removal must take at least 750 ms, the bound the assertion's message
    // ties to keyreader.com.timeout.
    long lRemoved = System.currentTimeMillis();
    assertEquals(List.of(), sEvents.await("removed", 5));
    assertFalse(System.currentTimeMillis() - lRemoved < 750, "removal reported before keyreader.com.timeout");

    StandIns.insertKey(sKeyFile, StandIns.KEY);
    sEvents.await("key:" + StandIns.KEY, 5);
    sEvents.clear();
    StandIns.insertKey(sKeyFile, StandIns.OTHER_KEY);
    // Putting in a different key with no gap gives a removal first and then the new key, with
    // nothing else between them.
    assertEquals(List.of("removed"), sEvents.await("key:" + StandIns.OTHER_KEY, 5));
  }

  @Test
  @Order(3)
  void timeoutWhileTheReaderIsSilentThenRunningAgain() throws Exception {
    StandIns.signal(sReader, "STOP");
    sEvents.clear();
    try {
      List<String> lBefore = sEvents.await("status:Timeout", 10);
      assertFalse(lBefore.contains("status:Läuft"), lBefore.toString());
    } finally {
      StandIns.signal(sReader, "CONT");
    }
    sEvents.await("status:Läuft", 10);
  }
}
