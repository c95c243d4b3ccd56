/*
 * Runs a small Swing window that relays key reader events to network clients. The constructor
 * registers a listener with the key reader singleton, and that listener builds and starts a
 * network server on the configured port. For each key or status event the listener updates the
 * on-screen labels and sends an encoded message through the server. Each new client connection
 * gets the last active key, and the number of open connections drives the status text. Closing the
 * window only asks for confirmation; the confirmed path closes the server and exits the JVM.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderListener;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;
import dan.keyreader.util.KeyReaderConst;
import dan.keyreader.util.KeyReaderProperties;
import dan.network.DanNetworkConnectionHandler;
import dan.network.DanNetworkServer;
import dan.network.listeners.DanNetworkClientListener;
import dan.network.listeners.DanNetworkServerListener;
import dan.util.AdapterUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Swing-Adapter, der Schluessel- und Statusereignisse des KeyReaders
 * ueber einen Netzwerk-Server an verbundene Clients weitergibt.
 * Bei Programm-Start wird System.out/err in die Log-Datei KeyReaderAdapter.log
 * im Arbeitsverzeichnis umgeleitet - nur wenn File weniger als 10 MB
 */
@SuppressWarnings("serial" )
public class DanKeyReaderAdapter extends JFrame implements KeyReaderConst {

  /**
   * When true, main routes System.out and System.err into the log file; the size check still
   * applies, so an oversized log leaves both on the console.
   */
  private static final boolean REDIRECT_SYSERROUT = true; // false if it is debugged
  private static final boolean DEBUG_KEY_EVENTS = false;

  private static final String TITLE = "DAN-KeyReaderAdapter-V4.2.0";
  private static final String FILE_LOG = "KeyReaderAdapter.log";
  /**
   * Size limit in bytes that main checks before redirecting: 10 * 1024 * 1024 = 10485760. A log of
   * this size or larger is left alone, and output stays on the console.
   */
  private static final int LOG_MAX_LEN = 10 * 1024 * 1024; // 10 MB

  /**
   * Set once by main before the window is shown; the event-queue task in main reads it to make the
   * frame visible.
   */
  protected static DanKeyReaderAdapter sDanKeyReaderAdapter;

  /**
   * Bridge from the key reader to the network server. closeKeyReader sets it to null after closing
   * the server, so a second close skips it.
   */
  protected DanKeyReaderAdapterListener iDanKeyReaderAdapterListener;
  protected LabelDisplay iLabelDisplay;

  /**
   * Konstruktur
   */
  private DanKeyReaderAdapter() {
    super(TITLE);
    // The GUI is built first because server and key callbacks write into iLabelDisplay through
    // statusInfo, keyAction and keyStatus.
    jbInit();

    // Creating this anonymous subclass runs the DanKeyReaderAdapterListener constructor, which
    // calls buildNetworkServer and starts the server at once. The override therefore runs before
    // any field of the anonymous class would be set.
    iDanKeyReaderAdapterListener = new DanKeyReaderAdapterListener(){
      @Override
      DanNetworkServer<DanKeyReaderAdapterMessage> buildNetworkServer(DanKeyReaderAdapterServerListener pDanKeyReaderAdapterServerListener) {
        return new DanNetworkServer<DanKeyReaderAdapterMessage>(
          pDanKeyReaderAdapterServerListener,
          DanKeyReaderAdapterMessageFactory.getInstance(),
          KeyReaderProperties.getInstance().getNetworkPort()
        );
      }
    };
    // From here on, key reader events reach the adapter listener, whose server is already running.
    DanKeyReaderImplementation.getInstance().addKeyReaderListener(iDanKeyReaderAdapterListener);

    // The window's close button does nothing by itself; windowClosing below shows the confirmation
    // dialog instead.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addWindowListener(new WindowAdapter(){

      @Override
      public void windowOpened(WindowEvent pE) {
        // The login mask is activated only when the frame is first opened, not during
        // construction.
        DanKeyReaderImplementation.getInstance().activateLoginMask();
      }

      @Override
      public void windowClosing(WindowEvent pE) {
        // The dialog is modal, so this call blocks until Ja or Nein is pressed; only Ja leads to
        // closeKeyReader.
        new MessageCloseDialog().setVisible(true);
      }
    });
  }

  /**
   * Shuts down in order: close the network server, hide the frame, then end the JVM with status 0.
   * The close and hide steps each catch and log their own exception, so a failure in either still
   * reaches System.exit.
   */
  private void closeKeyReader() {
    try {
      if (iDanKeyReaderAdapterListener != null) {
        iDanKeyReaderAdapterListener.close();
        iDanKeyReaderAdapterListener = null;
      }
    } catch (Exception pEx) {
      AdapterUtil.printStackTrace(pEx);
    }
    try {
      setVisible(false);
    } catch (RuntimeException pEx) {
      AdapterUtil.printStackTrace(pEx);
    }
    System.exit(0);
  }

  /**
   * Initialisierung der Oberflaeche
   */
  private void jbInit() {

    // Hauptpanel der Anwendung
    JPanel panAll = new JPanel(new BorderLayout(5, 5));
    iLabelDisplay = new LabelDisplay();
    iLabelDisplay.setStatusNetz("Status: Start Netzwerk");
    panAll.add(iLabelDisplay.getDisplay(), BorderLayout.CENTER);

    this.getContentPane().add(panAll);

    // Places the 350x130 frame near the bottom right. On a 1920x1080 screen, x = 1920 - 350 - 50 -
    // 250 = 1270 and y = 1080 - 130 - 50 = 900.
    Dimension dimScr = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dimFrm = new Dimension(350, 130);
    setSize(dimFrm);
    setLocation(dimScr.width - dimFrm.width - 50 - 250, dimScr.height - dimFrm.height - 50);
  }

  /**
   * Anzeige des Netzwerkstatus, des Schluesselstatus und des aktiven Schluessels
   */
  class LabelDisplay {

    /**
     * Grid panel with one label and one read-only text field per row, for network status, key
     * status and key.
     */
    protected JComponent iContent;
    protected JTextField iLabelStatusNetz;
    protected JTextField iLabelKey;
    protected JTextField iLabelStatusKey;

    /**
     * The setters store the latest values here, and SetInfo copies them into the text fields on
     * the event thread.
     */
    protected String iStatusNetz;
    protected DanKeyReaderSchluessel iKey;
    protected DanKeyReaderStatus iStatusKey;

    /**
     * Konstruktur
     */
    public LabelDisplay() {
      // Zusammenbasteln
      iContent = new JPanel();
      iLabelStatusNetz = new JTextField("");
      iLabelStatusNetz.setEditable(false);
      iLabelKey = new JTextField("");
      iLabelKey.setEditable(false);
      iLabelStatusKey = new JTextField("");
      iLabelStatusKey.setEditable(false);

      iContent.setLayout(new GridBagLayout());
      // Row counter. Each value field uses lY++, so it shares a row with its label and the next
      // pair moves down; rows 0 to 2 hold the three pairs.
      int lY = 0;
      iContent.add(
        new JLabel("Netzwerk Status: " ),
        new GridBagConstraints(0, lY, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
          GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
      iContent.add(
        iLabelStatusNetz, new GridBagConstraints(1, lY++, 1, 1, 1.0, 0,
          GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
          new Insets(3, 3, 3, 3), 0, 0));
      iContent.add(
        new JLabel("Schlüssel Status: " ),
        new GridBagConstraints(0, lY, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
          GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
      iContent.add(
        iLabelStatusKey, new GridBagConstraints(1, lY++, 1, 1, 1.0, 0,
          GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
          new Insets(3, 3, 3, 3), 0, 0));
      iContent.add(
        new JLabel("Schlüssel: " ),
        new GridBagConstraints(0, lY, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
          GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
      iContent.add(
        iLabelKey, new GridBagConstraints(1, lY++, 1, 1, 1.0, 0,
          GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
          new Insets(3, 3, 3, 3), 0, 0));

      // An empty label in row 3 with vertical weight 1.0 takes the leftover height, which keeps
      // the three rows at the top.
      iContent.add(
        new JLabel(),
        new GridBagConstraints(0, lY, 1, 1, 0, 1.0, GridBagConstraints.NORTHEAST,
          GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Komponente wird gebraucht,
     * um im Frame beim ContentPane zu addieren
     *
     * @return JComponent
     */
    protected JComponent getDisplay() {
      return iContent;
    }

    public void setStatusNetz(String pStatus) {
      iStatusNetz = pStatus;
      setLabel();
    }

    /* für KeyReader Message */
    public void setStatusKey(DanKeyReaderStatus pStatus) {
      iStatusKey = pStatus;
      setLabel();
    }

    public void setKey(DanKeyReaderSchluessel pKey) {
      iKey = pKey;
      setLabel();
    }

    /**
     * Queues a SetInfo on the Swing event thread. It reads all three fields when it runs, so
     * several quick updates may show only the latest values.
     */
    private void setLabel() {
      SwingUtilities.invokeLater(new SetInfo());
    }

    class SetInfo implements Runnable {
      @Override
      public void run() {
        iLabelStatusNetz.setText(iStatusNetz);
        // A null status shows empty text. The key value itself is never displayed, only Aktiv or
        // Keine depending on whether a key is present.
        iLabelStatusKey.setText(iStatusKey == null ? "" : iStatusKey.toString());
        iLabelKey.setText(iKey == null ? "Keine" : "Aktiv");
      }
    }
  }

  /**
   * Sets the network status text, then sets the frame state on the event thread. Callers pass
   * ICONIFIED for routine states and NORMAL to bring the window up after the server closes.
   */
  protected void statusInfo(String pInfo, int pNewState) {
    iLabelDisplay.setStatusNetz(pInfo);
    // set window state; bring to front when restored to normal
    SwingUtilities.invokeLater(new StatusInfoRunnable(pNewState));
  }

  private class StatusInfoRunnable implements Runnable {

    private int iNewState;

    public StatusInfoRunnable(int pNewState) {
      iNewState = pNewState;
    }

    @Override
    public void run() {
      DanKeyReaderAdapter.this.setState(iNewState);
      // Only a restore to NORMAL brings the window to the front; ICONIFIED just minimizes it.
      if (iNewState == NORMAL) {
        DanKeyReaderAdapter.this.toFront();
      }
    }
  }

  protected void keyAction(DanKeyReaderSchluessel pKey) {
    iLabelDisplay.setKey(pKey);
  }

  protected void keyStatus(DanKeyReaderStatus pStatus) {
    iLabelDisplay.setStatusKey(pStatus);
  }

  /**
   * Statisches Methode, um Programm zu starten.
   *   System.err/out wird in die Log-Datei im Arbeitsverzeichnis umgeleitet,
   *   nur wenn File weniger als 10 MB
   *   Einige System Properties ausdrucken
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    // Stays false when redirection is off, when the log is too large, or when opening the file
    // throws. The notice below then goes to the console.
    boolean redirected = false;
    if (REDIRECT_SYSERROUT) {
      try {
        // The log sits in the working directory. length() is 0 for a file that does not exist yet,
        // so a missing log counts as empty and is created.
        File logFile = new File(System.getProperty("user.dir"), FILE_LOG);
        if (logFile.length() < LOG_MAX_LEN) {
          // Append mode keeps output from earlier runs, and autoflush writes each println out at
          // once. Both standard streams share this one PrintStream.
          PrintStream pr = new PrintStream(new FileOutputStream(logFile, true),true);
          System.setErr(pr);
          System.setOut(pr);
          redirected = true;
        }
      } catch (FileNotFoundException e1) { } // Diese Exception ist nicht zu erwarten
    }
    System.out.println("    Java-Version = " + System.getProperty("java.version"));
    System.out.println("    OS-Name/Ver. = " + System.getProperty("os.name") + " / " + System.getProperty("os.version"));
    if(!redirected) {
      System.out.println("    System.err/out not redirected");
    }

    // The frame is built on the main thread, which also starts the key listener and the server;
    // only showing it is handed to the event queue.
    sDanKeyReaderAdapter = new DanKeyReaderAdapter();
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        sDanKeyReaderAdapter.setVisible(true);
      }
    });
  }

  /**
   * Number of open client connections. open raises it and closed lowers it, and checkConnection
   * turns it into status text after each change.
   */
  protected int iCountConnections = 0;
  /**
   * One instance per client connection, created by getClientListener. iClient must be set through
   * setDanNetworkConnectionHandler before open runs, because open sends on it.
   */
  class DanKeyReaderAdapterServerClientListener implements DanNetworkClientListener<DanKeyReaderAdapterMessage> {

    private DanNetworkConnectionHandler<DanKeyReaderAdapterMessage> iClient;

    public void setDanNetworkConnectionHandler(DanNetworkConnectionHandler<DanKeyReaderAdapterMessage> pClient) {
      iClient = pClient;
    }

    @Override
    public void closed() {
      iCountConnections--;
      checkConnection();
    }

    @Override
    public void handleMessage(DanKeyReaderAdapterMessage pMessage) { }

    @Override
    public void open() {
      iCountConnections++;
      checkConnection();
      try {  // letzten Key mit senden
        // A new client at once gets the current key, or a no-key message when none is active. If
        // building or sending the message fails, that client's connection is closed.
        iClient.sendMessage(DanKeyReaderAdapterMessageFactory.getInstance().getMessage(iDanKeyReaderAdapterListener.iLastKey));
      } catch (Exception pEx) {
        iClient.close();
      }
    }

    /**
     * Maps the count to text: 0 gives Bereit, 1 gives Verbunden, and more than 1 gives Mehrmals
     * Verbunden. A negative count changes nothing, and each shown case minimizes the window.
     */
    public void checkConnection() {
      if (iCountConnections == 0) {
        statusInfo("Bereit", ICONIFIED);
      } else if (iCountConnections == 1) {
        statusInfo("Verbunden", ICONIFIED);
      } else if (iCountConnections > 1) {
        statusInfo("Mehrmals Verbunden", ICONIFIED);
      }
    }
  }

  /**
   * Server-level callbacks. open reports readiness and minimizes the window; closed reports the
   * break and restores the window to NORMAL so it comes to the front.
   */
  class DanKeyReaderAdapterServerListener implements DanNetworkServerListener<DanKeyReaderAdapterMessage> {

    @Override
    public void closed() {
      statusInfo("Verbindung gebrochen - neustart", NORMAL);
    }

    @Override
    public DanNetworkClientListener<DanKeyReaderAdapterMessage> getClientListener() {
      // A fresh listener for every connection, so each one holds its own connection handler.
      return new DanKeyReaderAdapterServerClientListener();
    }

    @Override
    public void open() {
      statusInfo("Bereit", ICONIFIED);
    }
  }

  /**
   * Key reader listener that owns the network server. Subclasses supply the server through
   * buildNetworkServer, which the constructor calls before starting it. All three event methods
   * share one lock.
   */
  abstract class DanKeyReaderAdapterListener implements DanKeyReaderListener {

    private Object SYNCHRONIZE = new Object();
    private DanNetworkServer<DanKeyReaderAdapterMessage> iServer;
    private DanKeyReaderAdapterServerListener iDanKeyReaderAdapterServerListener;

    private DanKeyReaderStatus iLastStatus;
    private DanKeyReaderSchluessel iLastKey;   // wird neu verbundenen Clients gesendet

    abstract DanNetworkServer<DanKeyReaderAdapterMessage> buildNetworkServer(DanKeyReaderAdapterServerListener pDanKeyReaderAdapterServerListener);

    public DanKeyReaderAdapterListener() {
      iDanKeyReaderAdapterServerListener = new DanKeyReaderAdapterServerListener();
      iServer = buildNetworkServer(iDanKeyReaderAdapterServerListener);
      iServer.startServer();
    }

    public void close() {
      // Only closes the server; this listener stays registered with the key reader.
      iServer.close();
    }

    /**
     * Errors from the key reader are ignored: nothing is shown and nothing is sent.
     */
    @Override
    public void fehler(DanKeyReaderFehler pFehler) { }

    @Override
    public void schluesselAktiv(DanKeyReaderSchluessel pSchluessel) {
      // The lock covers the update, the display call and the send, so messages from key events on
      // different threads go out in the order the lock was taken.
      synchronized (SYNCHRONIZE) {
        iLastKey = pSchluessel;
        keyAction(iLastKey);
        try {
          // A failed encode or send is only logged; iLastKey and the display already hold the new
          // key.
          iServer.sendMessage(DanKeyReaderAdapterMessageFactory.getInstance().getMessage(pSchluessel));
        } catch (Exception pEx) {
          AdapterUtil.printStackTrace(pEx);
        }
      }
    }

    @Override
    public void schluesselDeaktiv() {
      synchronized (SYNCHRONIZE) {
        iLastKey = null;
        keyAction(iLastKey);
        try {
          // The cast selects the key overload, whose null branch writes the no-key type.
          iServer.sendMessage(DanKeyReaderAdapterMessageFactory.getInstance().getMessage((DanKeyReaderSchluessel)null));
        } catch (Exception pEx) {
          AdapterUtil.printStackTrace(pEx);
        }
      }
    }

    @Override
    public void status(DanKeyReaderStatus pStatus) {
      synchronized (SYNCHRONIZE) {
        // The status is stored and sent, but unlike iLastKey it is not sent to clients that
        // connect later.
        iLastStatus = pStatus;
        keyStatus(iLastStatus);
        try {
          iServer.sendMessage(DanKeyReaderAdapterMessageFactory.getInstance().getMessage(pStatus));
        } catch (Exception pEx) {
          AdapterUtil.printStackTrace(pEx);
        }
      }
    }
  }

  /**
   * Modal confirmation shown when the user tries to close the main window.
   */
  private class MessageCloseDialog extends JDialog {

    public MessageCloseDialog() {
      jbInit();
    }

    private void jbInit() {
      setTitle("Achtung");
      setModal(true);
      JLabel lLabel = new JLabel(
        "Wenn Sie dieses Programm schließen, " +
        "können Sie sich nicht mehr mit dem Schlüssel in DANTouch anmelden. " +
        "Wollen Sie das wirklich?"
        );
      JPanel lPanelLabel = new JPanel(new FlowLayout());
      lPanelLabel.add(lLabel);

      JButton lJa = new JButton("Ja");
      lJa.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
          // Ja closes the server and exits the program through closeKeyReader.
          closeKeyReader();
          close();
        }
      });

      final JButton lNein = new JButton("Nein");
      lNein.addActionListener(new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
          close();
        }
      });
      JPanel lPanelBtn = new JPanel(new FlowLayout());
      lPanelBtn.add(lJa);
      lPanelBtn.add(lNein);

      JPanel lAll = new JPanel(new BorderLayout(10, 0));
      lAll.add(lPanelLabel, BorderLayout.CENTER);
      lAll.add(lPanelBtn, BorderLayout.SOUTH);
      getContentPane().add(lAll);

      Dimension dimScr = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension lDimension = new Dimension(800, 100);
      setMinimumSize(lDimension);
      // Centers a box of the 800x100 minimum size. On a 1920x1080 screen the dialog starts at
      // ((1920 - 800) / 2, (1080 - 100) / 2) = (560, 490).
      setLocation((dimScr.width - lDimension.width) / 2,
        (dimScr.height - lDimension.height) / 2);
      // Focus is requested later on the event thread, so Nein rather than Ja holds the focus once
      // the dialog is up.
      SwingUtilities.invokeLater(new Runnable(){

        @Override
        public void run() {
          lNein.requestFocus();
        }
      });
    }

    /**
     * Used by both buttons; dispose releases the dialog's window resources after it is hidden.
     */
    private void close() {
      setVisible(false);
      dispose();
    }

  }

}
