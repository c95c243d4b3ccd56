package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The AddimatTest probe against the reader stand-in.
 */
class AddimatProbeTest {

  @Test
  void printsTheKeyCodeAndEndsAfterTenSeconds() throws Exception {
    Path lDir = Files.createTempDirectory("dan-keyreader");
    Path lPort = StandIns.port(lDir);
    Path lKeyFile = Files.writeString(lDir.resolve("key"), StandIns.KEY);
    Process lReader = StandIns.addimatReader(lPort, lKeyFile);
    try {
      long lStart = System.currentTimeMillis();
      Process lProbe = StandIns.java(lDir, List.of("-Dgnu.io.rxtx.SerialPorts=" + lPort), "dan.keyreader.addimat.AddimatTest", lPort.toString());
      // Polls for up to 5 s (50 × 100 ms) until the first key code is printed, so the tail written
      // below reaches the probe after a full frame has been read.
      for (int i = 0; i < 50 && !Files.readString(lDir.resolve("console.txt")).contains("Code: "); i++) {
        Thread.sleep(100);
      }
      // the tail of a text message split after "67A" gives no key
      Files.writeString(Path.of(lPort + ".device"), "B01OUT", StandardOpenOption.WRITE);

      assertTrue(lProbe.waitFor(15, TimeUnit.SECONDS));
      assertEquals(0, lProbe.exitValue());
      // Measured from before the probe JVM was started, so JVM startup counts toward the ten
      // seconds.
      assertTrue(System.currentTimeMillis() - lStart >= 10000);
      String lOutput = Files.readString(lDir.resolve("console.txt"));
      assertTrue(lOutput.contains("Event received\nserialEvent() Code: " + StandIns.KEY + "\n"), lOutput);
      assertTrue(lOutput.contains("Event received\nserialEvent() Code: null\n"), lOutput);
    } finally {
      lReader.destroy();
    }
  }
}
