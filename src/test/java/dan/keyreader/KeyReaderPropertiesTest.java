/*
 * Checks how KeyReaderProperties combines its defaults, a keyreader.properties file, a root folder
 * named in dansoft.properties, legacy keys and -D settings. Each case runs Print in a fresh JVM
 * and compares the one summary line it prints last. Each JVM gets iDir as its working directory,
 * so the files a test writes there are the ones that JVM finds, and nothing read in an earlier run
 * carries over.
 */
package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan.keyreader.util.KeyReaderProperties;
import dan.keyreader.util.KeyReaderPropertiesLib;
import dan.keyreader.util.KeyReaderPropertiesType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings job: each case runs KeyReaderProperties in a JVM of its own, in its own working
 * directory, as the programs read it.
 */
class KeyReaderPropertiesTest {

  /**
   * A new empty directory for each test method, so no test sees another test's property files.
   */
  @TempDir
  Path iDir;

  /**
   * Prints the settings as KeyReaderProperties reads them, as one line.
   */
  public static class Print {
    public static void main(String[] pArgs) {
      KeyReaderProperties lProp = KeyReaderProperties.getInstance();
      KeyReaderPropertiesType lType = lProp.getPortType();
      KeyReaderPropertiesLib lLib = lProp.getPortLib();
      // "?" shows a type or lib that none of the checked flags matches.
      System.out.println("type=" + (lType.isSerial() ? "serial" : lType.isUSB() ? "usb" : lType.isRemote() ? "remote" : "?")
        + " lib=" + (lLib.isJavaCom() ? "jcom" : lLib.isRXTX() ? "rxtx" : lLib.isNone() ? "none" : "?")
        + " mode=" + (lProp.getPortMode().isAktive() ? "aktiv" : "deaktiv")
        + " port=" + lProp.getNetworkPort()
        + " portNr=" + lProp.getPortNr());
    }
  }

  /**
   * Runs Print in pDir with the -D settings and returns its whole output.
   */
  private static String read(Path pDir, String... pSettings) throws Exception {
    // The settings go before the class name, so they become system properties of the child JVM and
    // not program arguments.
    Process lProcess = StandIns.java(pDir, Arrays.asList(pSettings), Print.class.getName());
    assertEquals(0, lProcess.waitFor());
    return Files.readString(pDir.resolve("console.txt"));
  }

  /**
   * KeyReaderProperties prints its own report lines before Print's line, so only the last line is
   * compared. The trim drops the final newline, so the last element is not empty.
   */
  private static String lastLine(String pOutput) {
    String[] lLines = pOutput.trim().split("\n");
    return lLines[lLines.length - 1];
  }

  @Test
  void defaultsThenFileInWorkingDirectoryWithKeysInAnyCase() throws Exception {
    assertEquals("type=serial lib=jcom mode=aktiv port=12345 portNr=null", lastLine(read(iDir)));

    // Keys in upper, mixed and lower case are all read, and they change the type, network port and
    // lib.
    Files.writeString(iDir.resolve("keyreader.properties"), "KEY.TYPE=usb\nKeyReader.Port=2222\nkey.lib=rxtx\n");
    assertEquals("type=usb lib=rxtx mode=aktiv port=2222 portNr=null", lastLine(read(iDir)));
  }

  @Test
  void fileInRootFolderAndCommandLineOverFile() throws Exception {
    Files.createDirectory(iDir.resolve("conf"));
    Files.writeString(iDir.resolve("dansoft.properties"), "root=conf\n");
    Files.writeString(iDir.resolve("conf/keyreader.properties"), "key.type=usb\nkeyreader.port=2222\n");
    // with a root folder the working directory's file is not read
    Files.writeString(iDir.resolve("keyreader.properties"), "key.mode=deaktiv\n");

    // Port 3333 on the command line beats the file's 2222, and key.debug=full turns on the report
    // checked below.
    String lOutput = read(iDir, "-Dkeyreader.port=3333", "-Dkey.debug=full");

    assertEquals("type=usb lib=jcom mode=aktiv port=3333 portNr=null", lastLine(lOutput));
    assertTrue(lOutput.contains("Source: keyreader.properties file\nPortDebug: null\nPortMode: null\nPortType: usb"), lOutput);
    assertTrue(lOutput.contains("Resultat (active werten)\nDebug: aktive\nDebug: Full"), lOutput);
  }

  @Test
  void legacyKeys() throws Exception {
    // The legacy keyreader.use=addimat_usb gives USB over RXTX. keyreader.usb.port=5 gives USB
    // with port number 5. keyreader.use=kein switches the reader off while type and lib stay at
    // their defaults.
    assertEquals("type=usb lib=rxtx mode=aktiv port=12345 portNr=null", lastLine(read(iDir, "-Dkeyreader.use=addimat_usb")));
    assertEquals("type=usb lib=jcom mode=aktiv port=12345 portNr=5", lastLine(read(iDir, "-Dkeyreader.usb.port=5")));
    assertEquals("type=serial lib=jcom mode=deaktiv port=12345 portNr=null", lastLine(read(iDir, "-Dkeyreader.use=kein")));
  }

  @Test
  void unknownValueIsReportedAndEarlierOneKept() throws Exception {
    Files.writeString(iDir.resolve("keyreader.properties"), "key.type=usb\n");

    String lOutput = read(iDir, "-Dkey.type=bogus", "-Dkeyreader.port=abc");

    assertTrue(lOutput.contains("Unknown key.type option (command line): bogus"), lOutput);
    assertTrue(lOutput.contains("Illegal parameter (command line): keyreader.port=abc"), lOutput);
    // The file's usb survives the bad key.type, and the rejected port leaves the default 12345.
    assertEquals("type=usb lib=jcom mode=aktiv port=12345 portNr=null", lastLine(lOutput));
  }
}
