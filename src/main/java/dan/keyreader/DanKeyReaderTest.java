/*
 * Opens a small Swing window that shows the key code the shared key reader currently reports and
 * its latest status. The constructor lays out two label and text field rows, registers a
 * TestKeyReader with DanKeyReaderImplementation.getInstance() and then calls activateLoginMask.
 * From then on the listener callbacks write into the two fields, and a deactivated key clears the
 * key field.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderListener;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DanKeyReaderTest extends JFrame
{
  /**
   * Set by TestKeyReader.schluesselAktiv to the key code and emptied by schluesselDeaktiv.
   */
  private final JTextField iKey;
  private final JTextField iStatus;


  public static void main(String[] pArgs)
  {
    // The frame is built and shown on the AWT event dispatch thread, where Swing components are
    // meant to be created.
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        DanKeyReaderTest lTest = new DanKeyReaderTest();
        lTest.setVisible(true);
      }
    });
  }


  public DanKeyReaderTest()
  {
    this.setTitle("Dan KeyReader Test");
    this.setBounds(0, 0, 400, 100);
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    iKey = new JTextField();
    iStatus = new JTextField();
    JPanel lContent = new JPanel();
    lContent.setLayout(new GridBagLayout());
    lContent.add(new Label("Key: "), new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(3,3,3,3),0,0));
    lContent.add(iKey, new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3),0,0));
    lContent.add(new Label("Status: "), new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(3,3,3,3),0,0));
    lContent.add(iStatus, new GridBagConstraints(1,1,1,1,1,0,GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3),0,0));
    // This empty label in row 2 has vertical weight 1, so it takes the spare height and keeps both
    // rows at the top.
    lContent.add(new Label(), new GridBagConstraints(0,2,1,1,0,1,GridBagConstraints.NORTHWEST,
        GridBagConstraints.VERTICAL, new Insets(0,0,0,0),0,0));
    this.setContentPane(lContent);
    // The listener is added before activateLoginMask is called, so it is in place for whatever the
    // reader reports from then on.
    DanKeyReaderImplementation.getInstance().addKeyReaderListener(new TestKeyReader());
    DanKeyReaderImplementation.getInstance().activateLoginMask();
  }


  /**
   * As an inner class it can write directly into the enclosing frame's text fields.
   */
  class TestKeyReader implements DanKeyReaderListener
  {
    public void fehler(DanKeyReaderFehler pFehler)
    {
      // Only a fixed message goes to stderr; the details in pFehler are not shown.
      System.err.println("Fehler ???");
    }
    public void schluesselAktiv(DanKeyReaderSchluessel pSchluessel)
    {
      iKey.setText(pSchluessel.getKeyCode());
    }
    public void schluesselDeaktiv()
    {
      iKey.setText("");
    }
    public void status(DanKeyReaderStatus pStatus)
    {
      iStatus.setText(pStatus.toString());
    }
  }

}
