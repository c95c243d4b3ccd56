/*
 * With key.mode=deaktiv, the DanKeyReaderTest window shows the switched-off status, leaves the key
 * field empty and places the status field less than 10 px under the key field.
 */
package dan.keyreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * key.mode=deaktiv, shown in the DanKeyReaderTest window (under the display).
 */
class KeyReaderSwitchedOffTest {

  @Test
  void windowShowsReaderSwitchedOffWithItsRowsAtTheTop() throws Exception {
    System.setProperty("key.mode", "deaktiv");
    List<JTextField> lFields = StandIns.showTestWindow();
    JTextField lKey = lFields.get(0);
    JTextField lStatus = lFields.get(1);

    // Waits up to 5 s (50 × 100 ms) for any status text to appear.
    for (int i = 0; i < 50 && lStatus.getText().isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertEquals("Keyreader Ausgeschalted", lStatus.getText());
    assertEquals("", lKey.getText());
    int lGap = lStatus.getY() - (lKey.getY() + lKey.getHeight());
    assertTrue(lGap < 10, "status row " + lGap + " px below the key row");
  }
}
