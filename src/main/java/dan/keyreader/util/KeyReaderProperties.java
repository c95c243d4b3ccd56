/*
 * Resolves the key reader's runtime configuration by layering three sources in a fixed order:
 * built-in defaults, the keyreader.properties file, then JVM system properties given on the
 * command line. KeyReaderPropertiesList wraps one source and parses each raw string into an option
 * object or number. setKeyReaderPropertiesList copies every non-null result into the singleton's
 * fields, so a later source overrides an earlier one only for the keys it actually supplies. After
 * init the public getters serve the merged values, and with key.debug enabled the sources and the
 * result are printed to stderr.
 */
package dan.keyreader.util;

import dan.util.AdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class KeyReaderProperties
{
  //keyreader.usb.port = port nr 
  //keyreader.use = deaktiv|kein(e)|false, addimat_com(_jcomm/_jcom)|addimat_usb(_jcomm/_jcom)|remote
  
  private final String PROPERTIES_FILE = DanRootDirKeyReader.getInstance().getMainDir() + "keyreader.properties";
  /**
   * Property key names shared by every source; the file source lowercases keys, so these stay
   * lowercase to be found there.
   */
  private final String KEYREADER_PORT = "keyreader.port";
  private final String KEYREADER_USB_PORT = "keyreader.usb.port";
  private final String KEYREADER_COM_TIMEOUT = "keyreader.com.timeout";
  private final String KEYREADER_NEW_CLIENT_NETWORK_TIMEOUT = "keyreader.new.client.network.timeout";
  private final String KEY_PORT_NR = "key.port.nr";
  private final String KEY_THREADING_CHANGE_LOG = "key.threading.change.log"; // true|false
  private final String KEY_THREADING_CHANGE_1 = "key.threading.change.1"; // true|false
  private final String KEY_THREADING_CHANGE_2 = "key.threading.change.2"; // true|false
  /**
   * Legacy key handled first in setKeyReaderPropertiesList; one value can set mode, lib and type
   * at once, and key.mode, key.type and key.lib from the same source still override it.
   */
  private final String KEYREADER_USE = "keyreader.use";
  /**
   * Accepted spellings per setting, read by the source parsers and by the defaults source through
   * getAValue.
   */
  protected KeyReaderUseOptions iOptionsUse = new KeyReaderUseOptions();
  private final String KEY_PORT_DEBUG = "key.debug";
  protected KeyReaderDebugOptions iOptionsDebug = new KeyReaderDebugOptions();
  private final String KEY_PORT_MODE = "key.mode";
  protected KeyReaderModeOptions iOptionsMode = new KeyReaderModeOptions();
  private final String KEY_PORT_TYPE = "key.type";
  protected KeyReaderTypeOptions iOptionsType = new KeyReaderTypeOptions();
  private final String KEY_PORT_LIB = "key.lib";
  protected KeyReaderLibOptions iOptionsLib = new KeyReaderLibOptions();
  private final String KEY_COM_PORT_TIMEOUT = "key.comport.timeout";
  private final String KEYREADER_OLD_CLIENT_CHECK = "keyreader.old.client.check";
  protected KeyReaderOldClientCheckOptions iOptionsOldClient = new KeyReaderOldClientCheckOptions();  
  private final String KEY_IGNORE_READ = "key.ignore.read";
  private final String KEY_REPEAT_WRITE = "key.repeat.write";
  
  private final String LINUX_DEVICE_SOURCE = "linux.device.source" ;
  private final String LINUX_DEVICE_NAME = "linux.device.name";

  /**************************************************************************************************************/
  
  class KeyReaderOptions
  {
    /**
     * Accepted spellings for one option value; the first entry is the one written into the
     * defaults source.
     */
    private String [] iKeyList;
    
    /**
     * Asserts only run with -ea; otherwise an empty list would make getAValue fail with an index
     * error.
     */
    KeyReaderOptions(String [] pKeyList)
    {
      assert(pKeyList != null);
      assert(pKeyList.length > 0);
      iKeyList = pKeyList;
    }
    
    /**
     * Matching ignores case, so "DEAKTIV" or "True" from a file or command line still match; a
     * missing value (null) matches nothing, letting callers fall through to their "not set"
     * branch.
     */
    public boolean contains(String pValue)
    {
      if (pValue == null)
      {
        return false;
      }
      for (String lValue: iKeyList)
      {
        if (lValue.equalsIgnoreCase(pValue))
        {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Returns the first spelling, e.g. iOptionsDebug.DEAKTIVE yields "deaktiv", so defaults are
     * always a spelling the parser accepts.
     */
    public String getAValue()
    {
      return iKeyList[0];
    }
  }
  
  protected class KeyReaderUseOptions
  {
    /**
     * The same four spellings mean "off" for use, debug, mode and old-client check.
     */
    KeyReaderOptions NONE = new KeyReaderOptions(new String[] {"deaktiv", "false", "kein", "keine"});
    KeyReaderOptions ADDIMAT_COM_RXTX = new KeyReaderOptions(new String[] {"addimat_com"});
    KeyReaderOptions ADDIMAT_COM_JCOM = new KeyReaderOptions(new String[] {"addimat_com_jcomm", "addimat_com_jcom"});
    KeyReaderOptions ADDIMAT_USB_RXTX = new KeyReaderOptions(new String[] {"addimat_usb"});
    KeyReaderOptions ADDIMAT_USB_JCOM = new KeyReaderOptions(new String[] {"addimat_usb_jcomm", "addimat_usb_jcom"});
    KeyReaderOptions REMOTE = new KeyReaderOptions(new String[] {"remote"});
  }
  
  protected class KeyReaderDebugOptions
  {
    KeyReaderOptions DEAKTIVE = new KeyReaderOptions(new String[] {"deaktiv", "false", "kein", "keine"});
    KeyReaderOptions FULL = new KeyReaderOptions(new String[] {"full"});
    KeyReaderOptions SHORT = new KeyReaderOptions(new String[] {"short"});
  }
  
  protected class KeyReaderModeOptions
  {
    /**
     * "true" is accepted here, so key.mode=true means active and key.mode=false means inactive.
     */
    KeyReaderOptions AKTIVE = new KeyReaderOptions(new String[] {"aktiv", "true"});
    KeyReaderOptions DEAKTIVE = new KeyReaderOptions(new String[] {"deaktiv", "false", "kein", "keine"});
  }

  protected class KeyReaderTypeOptions
  {
    /**
     * Used by both key.type and keyreader.old.client.check, so "com" selects the serial variant in
     * either.
     */
    KeyReaderOptions SERIAL = new KeyReaderOptions(new String[] {"serial", "com", "comm"});
    KeyReaderOptions USB = new KeyReaderOptions(new String[] {"usb"});
    KeyReaderOptions REMOTE = new KeyReaderOptions(new String[] {"remote"});
  }

  protected class KeyReaderLibOptions
  {
    KeyReaderOptions JCOM = new KeyReaderOptions(new String[] {"jcom", "jcomm"});
    KeyReaderOptions RXTX = new KeyReaderOptions(new String[] {"rxtx"});
    KeyReaderOptions NONE = new KeyReaderOptions(new String[] {"none"});
  }

  protected class KeyReaderOldClientCheckOptions
  {
    KeyReaderOptions NONE = new KeyReaderOptions(new String[] {"deaktiv", "false", "kein", "keine"});
    KeyReaderOptions SERIAL = new KeyReaderOptions(new String[] {"serial", "com", "comm"});
    KeyReaderOptions USB = new KeyReaderOptions(new String[] {"usb"});
  }

  /**************************************************************************************************************/
  
  protected enum PORT_DEBUG
  {
    FULL,  // show ALL read properties/data
    SHORT, // show only end result
    DEAKTIVE      
  }
  
  protected enum PORT_MODE
  {
    AKTIVE,    // key darf angesprochen werden
    DEAKTIVE   // key darf nicht angesprochen werden
  }
  
  protected enum PORT_TYPE
  {
    SERIAL_PORT,  // serial port (comm)
    USB_PORT,     // usb port
    REMOTE        // anschluss zum key reader adapter
  }

  protected enum PORT_OLD_CLIENT
  {
    NONE,           // no old client check
    SERIAL_PORT,    // old client check for serial adapters
    USB_PORT        // old client check for usb adapters
  }

  protected enum PORT_LIB
  {
    RXTX,         // use the RXTX library
    JAVACOM,      // use the javacomm library
    NONE          // no extra lib/dll (pure java)
  }
  
  /**************************************************************************************************************/
  
  private static KeyReaderProperties sProperties = null; // singleton pattern

  /**
   * Merged result of all sources. After init the defaults guarantee non-null mode, type, lib,
   * debug, old-client check and the numeric fields, while port number, Linux device values and
   * threading flags may stay null because no default sets them.
   */
  private KeyReaderPropertiesDebug iPortDebug;
  private KeyReaderPropertiesMode iPortMode;
  private KeyReaderPropertiesLib iPortLib;
  private KeyReaderPropertiesType iPortType;
  /**
   * Set either by key.port.nr or by the legacy keyreader.usb.port; null when neither is given in
   * any source.
   */
  private Integer iPortNr;
  private String iLinuxDeviceSource;
  private String iLinuxDeviceName;
  /**
   * Boxed so "not given" (null) can be told apart from false; the getters turn null into false.
   */
  private Boolean iKeyThreadingChangeLog;
  private Boolean iKeyThreadingChange1;
  private Boolean iKeyThreadingChange2;
  
  private KeyReaderPropertiesOldClientCheck iOldClientCheck; 
  /**
   * Default 15000 comes from the defaults source; unlike the other numbers its getter has no
   * fallback and returns the Integer as stored.
   */
  private Integer iNewClientTimeout;

  private Integer iNetworkPort;
  private Integer iKeyTimeout;
  private Integer iIgnoreRead;

  private Integer iRepeatWrite;
  
  private Integer iKeyComPortTimeout;

  /**************************************************************************************************************/

  public static KeyReaderProperties getInstance()
  {
    // Created on first use; the constructor reads the file and system properties, so values fixed
    // at that moment are the ones every later caller sees.
    if (sProperties == null)
    {
      sProperties = new KeyReaderProperties();
    }
    return sProperties;
  }

  /**************************************************************************************************************/

  private KeyReaderProperties()
  {
    // Runs the whole layering once; nothing re-reads the sources afterwards.
    init();
  }
  
  /**
   * Non-null after init because the defaults source sets key.debug to "deaktiv".
   */
  public KeyReaderPropertiesDebug getPortDebug()
  {
    return iPortDebug;
  }
  
  public KeyReaderPropertiesMode getPortMode()
  {
    return iPortMode;
  }

  public Integer getPortNr()
  {
    return iPortNr;
  }
  
  public boolean getKeyThreadingChangeLog()
  {
    return Boolean.TRUE.equals(iKeyThreadingChangeLog);
  }
  
  /**
   * Reads the flag and, when key.threading.change.log is true, echoes the value to stderr on every
   * call, e.g. "key.threading.change.1=true".
   */
  public boolean getKeyThreadingChange1()
  {
    boolean lThreading = Boolean.TRUE.equals(iKeyThreadingChange1);
    if (getKeyThreadingChangeLog()) System.err.println(""+KEY_THREADING_CHANGE_1 +"=" +lThreading);
    return lThreading;
  }
  
  public boolean getKeyThreadingChange2()
  {
    boolean lThreading = Boolean.TRUE.equals(iKeyThreadingChange2);
    if (getKeyThreadingChangeLog()) System.err.println(""+KEY_THREADING_CHANGE_2 +"=" +lThreading);
    return lThreading;
  }
  
  public KeyReaderPropertiesLib getPortLib()
  {
    return iPortLib;
  }

  public KeyReaderPropertiesOldClientCheck getOldClientCheck()
  {
    return iOldClientCheck;
  }
  
  public Integer getNewClientTimeout()
  {
    return iNewClientTimeout;
  }

  /**
   * The fallback only matters before init has applied the defaults source, which already supplies
   * 12345 under keyreader.port.
   */
  public int getNetworkPort()
  {
    if (iNetworkPort != null)
    {
      return iNetworkPort;
    }
    return 12345;
  }

  
  
  public int getKeyTimeout()
  {
    if (iKeyTimeout != null)
    {
      return iKeyTimeout;
    }
    return 750;
  }

  
  
  public int getKeyComPortTimeout()
  {
    if (iKeyComPortTimeout != null)
    {
      return iKeyComPortTimeout;
    }
    return 4000;
  }

  
  
  /**
   * 0 when unset, matching the defaults source value for key.ignore.read.
   */
  public int getIgnoreRead()
  {
    if (iIgnoreRead != null)
    {
      return iIgnoreRead;
    }
    return 0;
  }

  
  
  public int getRepeatWrite()
  {
    if (iRepeatWrite != null)
    {
      return iRepeatWrite;
    }
    return 0;
  }
  
  
  
  public KeyReaderPropertiesType getPortType()
  {
    return iPortType;
  }
  
  
  /**
   * Null unless some source sets linux.device.source; no default exists.
   */
  public String getLinuxDeviceSource()
  {
    return iLinuxDeviceSource;
  }
  
  
  public String getLinuxDeviceName()
  {
    return iLinuxDeviceName;
  }
  
  
  
  /**************************************************************************************************************/
  /**************************************************************************************************************/
  
  private void init()
  {
    // Layer 1: the built-in defaults fill every field that must be non-null, which the asserts
    // below check.
    KeyReaderPropertiesList lListDefault = new KeyReaderPropertiesList(new KeyReaderPropertiesObjectDefault());
    setKeyReaderPropertiesList(lListDefault);
    assert(iPortMode != null);
    assert(iPortType != null);
    assert(iPortLib != null);
    assert(iNetworkPort != null);
    assert(iKeyTimeout != null);
    assert(iKeyComPortTimeout != null);
    assert(iOldClientCheck != null);
    assert(iIgnoreRead != null);
    assert(iRepeatWrite != null);

    // Layer 2: the properties file overrides only the keys it contains; a missing or unreadable
    // file leaves the defaults untouched.
    KeyReaderPropertiesList lListFile = new KeyReaderPropertiesList(new KeyReaderPropertiesObjectFile());
    setKeyReaderPropertiesList(lListFile);
    assert(iPortMode != null);
    assert(iPortType != null);
    assert(iPortLib != null);
    assert(iNetworkPort != null);
    assert(iKeyTimeout != null);
    assert(iKeyComPortTimeout != null);
    assert(iOldClientCheck != null);
    assert(iIgnoreRead != null);
    assert(iRepeatWrite != null);

    // Remote command: a client name is given
    if (System.getProperty("clientname", null) != null)
    {
      // always as Remote client
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      // A clientname system property forces active remote mode after the file layer but before the
      // command-line layer, so it beats the file while explicit key.mode or key.type on the
      // command line can still override it.
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.REMOTE);
    }
    assert(iPortMode != null);
    assert(iPortType != null);
    assert(iPortLib != null);
    assert(iNetworkPort != null);
    assert(iKeyTimeout != null);
    assert(iKeyComPortTimeout != null);
    assert(iOldClientCheck != null);
    assert(iIgnoreRead != null);
    assert(iRepeatWrite != null);

    
    
    // Layer 3: system properties win over everything. Example: defaults give serial/jcom/aktiv,
    // the file has keyreader.use=addimat_usb (giving USB/RXTX), and -Dkey.lib=none yields USB with
    // lib NONE.
    KeyReaderPropertiesList lListCommandLine = new KeyReaderPropertiesList(new KeyReaderPropertiesObjectCommandLine());
    setKeyReaderPropertiesList(lListCommandLine);
    assert(iPortMode != null);
    assert(iPortType != null);
    assert(iPortLib != null);
    assert(iNetworkPort != null);
    assert(iKeyTimeout != null);
    assert(iKeyComPortTimeout != null);
    assert(iOldClientCheck != null);
    assert(iIgnoreRead != null);
    assert(iRepeatWrite != null);
    
    // Full show all properties
    if (getPortDebug().isAktive())
    {
      // Full debug dumps the raw values of each source in layer order before the merged result;
      // short debug prints the merged result only.
      if (getPortDebug().isFull())
      {
        lListDefault.debugOutput();
        lListFile.debugOutput();
        lListCommandLine.debugOutput();
      }
    
      debugOutput("Resultat (active werten)");
    }
    assert(iPortMode != null);
    assert(iPortType != null);
    assert(iPortLib != null);
    assert(iNetworkPort != null);
    assert(iKeyTimeout != null);
    assert(iKeyComPortTimeout != null);
    assert(iOldClientCheck != null);
    assert(iIgnoreRead != null);
    assert(iRepeatWrite != null);
  }
  
  
  /**
   * Prints the merged values in readable form; the getKeyThreadingChange1 call may add its own log
   * line when threading logging is on.
   */
  private void debugOutput(String pType)
  {
    System.err.println(pType);
    
    if (getPortDebug() == null)
    {
      System.err.println("Debug: null");
    }
    else if (getPortDebug().isAktive())
    {
      System.err.println("Debug: aktive");
      if (getPortDebug().isShort())
      {
        System.err.println("Debug: Short (only end-results are shown)");
      }
      
      if (getPortDebug().isFull())
      {
        System.err.println("Debug: Full (show all read properties)");
      }
    }
    else
    {
      System.err.println("Debug: deaktive");
    }

    
    
    // Called without a null check, relying on the defaults source having set the mode.
    if (getPortMode().isAktive())
    {
      System.err.println("Mode: aktive (key darf angesprochen werden)");
    }
    else
    {
      System.err.println("Mode: deaktive (key darf nich angesprochen werden)");
    }

    
    
    if (getPortType() == null)
    {
      System.err.println("Type: null");
    }
    else if (getPortType().isSerial())
    {
      System.err.println("Type: Seriale port");
    }
    else if (getPortType().isUSB())
    {
      System.err.println("Type: USB port");
    }
    else if (getPortType().isRemote())
    {
      System.err.println("Type: Anschluss zum key reader adapter (für Seriale/USB porten)");
    }
    else
    {
      System.err.println("Type: Kein (fehler eintrag?)");
    }

    
    
    if (getPortLib() == null)
    {
      System.err.println("Lib: null");
    }
    else if (getPortLib().isJavaCom())
    {
      System.err.println("Lib: Javacom (benutzte dll für ansprechen hardware)");
    }
    else if (getPortLib().isRXTX())
    {
      System.err.println("Lib: RXTX (benutzte dll für ansprechen hardware)");
    }
    else if (getPortLib().isNone())
    {
      System.err.println("Lib: Keine extra lib/dll ansprechen (pure java solution)");
    }
    else
    {
      System.err.println("Lib: kein (fehler eintrag?)");
    }
    
    
    
    if (iPortNr == null)
    {
      System.err.println("Port Nr: kein -> beim windows/serial nur COMM 1+2 suchen. Jeder andere fall werden alle aktive schnittstellen gesucht");
    }
    else
    {
      System.err.println("Port Nr: " +getPortNr());
    }

    
    
    System.err.println("KeyReader Threading Change 1: " +getKeyThreadingChange1());
    System.err.println("KeyReader Timeout: " +getKeyTimeout());
    System.err.println("KeyReader ComPort Timeout: " +getKeyComPortTimeout());
    System.err.println("Adapter Netzwerk port: " +getNetworkPort());

    // When a check is active and not serial, the only remaining option is USB, so the else branch
    // reports USB.
    if (getOldClientCheck() == null)
    {
      System.err.println("Old Adapter Client: null");
    } 
    else if (getOldClientCheck().hasOldClientCheck())
    {
      System.err.println("Old Adapter Client: Aktive");
      if (getOldClientCheck().hasOldClientCheckSerial())
      {
        System.err.println("Old Adapter Client: aktive, nur seriale adapters");
      }
      else
      {
        System.err.println("Old Adapter Client: nur USB adapters");
      }
    }
    else
    {
      System.err.println("Old Adapter Client: Deaktive");
    }
    System.err.println("New adapter client timeout: " + getNewClientTimeout());
    System.err.println();
  }
    
    
  /**
   * Merges one source into the fields. Every setting is assigned only when the source yields a
   * non-null value, so unset or invalid entries keep the value from earlier layers. Within one
   * source the legacy keys are applied first, so the newer keys from the same source take
   * precedence.
   */
  private void setKeyReaderPropertiesList(KeyReaderPropertiesList pList)
  {
    
    // Old methode
    String lOldUse = pList.getOldKeyReaderUse();
    // The "off" spelling only switches mode to inactive and leaves lib and type as they were.
    if (iOptionsUse.NONE.contains(lOldUse))
    {
      // deaktive
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.DEAKTIVE);
    }
    else if (iOptionsUse.ADDIMAT_COM_RXTX.contains(lOldUse))
    {
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortLib = new KeyReaderPropertiesLib(PORT_LIB.RXTX);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.SERIAL_PORT);
    }
    else if (iOptionsUse.ADDIMAT_COM_JCOM.contains(lOldUse))
    {
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortLib = new KeyReaderPropertiesLib(PORT_LIB.JAVACOM);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.SERIAL_PORT);
    }
    else if (iOptionsUse.ADDIMAT_USB_RXTX.contains(lOldUse))
    {
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortLib = new KeyReaderPropertiesLib(PORT_LIB.RXTX);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.USB_PORT);
    }
    else if (iOptionsUse.ADDIMAT_USB_JCOM.contains(lOldUse))
    {
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortLib = new KeyReaderPropertiesLib(PORT_LIB.JAVACOM);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.USB_PORT);
    }
    else if (iOptionsUse.REMOTE.contains(lOldUse))
    {
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.REMOTE);
    }
    else if (lOldUse != null)
    {
      // Unrecognised non-empty values are reported and ignored, leaving the fields unchanged.
      AdapterUtil.err("Unknown keyreader.use option ("+ pList.iSource.getDescription() +"): " +lOldUse);
    }

    
    // The legacy USB port key forces active USB via javacomm with that port number; a later
    // key.port.nr from the same source replaces the number.
    Integer lOldUsbPort = pList.getOldKeyReaderUsbPort();
    if (lOldUsbPort != null)
    {
      // active USB port
      iPortMode = new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      iPortLib = new KeyReaderPropertiesLib(PORT_LIB.JAVACOM);
      iPortType = new KeyReaderPropertiesType(PORT_TYPE.USB_PORT);
      iPortNr = lOldUsbPort;
    }
    
    // Numeric settings: a null result means missing or unparsable, and either way the previous
    // layer's value stays.
    Integer lNetworkPort = pList.getKeyReaderNetworkPort();
    if (lNetworkPort != null)
    {
      iNetworkPort = lNetworkPort;
    }
    Integer lKeyTimeout = pList.getKeyReaderTimeout();
    if (lKeyTimeout != null)
    {
      iKeyTimeout = lKeyTimeout;
    }
    Integer lKeyComPortTimeout = pList.getKeyReaderComPortTimeout();
    if (lKeyComPortTimeout != null)
    {
      iKeyComPortTimeout = lKeyComPortTimeout;
    }
    
    KeyReaderPropertiesOldClientCheck lOldClient = pList.getKeyReaderOldClientCheck();
    if (lOldClient != null) iOldClientCheck = lOldClient;
    Integer lNewNetworkTimeout = pList.getKeyReaderNewNetworkTimeout();
    if (lNewNetworkTimeout != null) iNewClientTimeout = lNewNetworkTimeout;
    
    Integer lIgnoreRead = pList.getKeyIgnoreRead();
    if (lIgnoreRead != null) iIgnoreRead = lIgnoreRead;

    Integer lRepeatWrite = pList.getKeyRepeatWrite();
    if (lRepeatWrite != null) iRepeatWrite = lRepeatWrite;

    // Unknown spellings make the list getters return null after reporting an error, so they also
    // keep the previous layer's value.
    KeyReaderPropertiesDebug lDebug = pList.getPortDebug();
    if (lDebug != null)
    {
      iPortDebug = lDebug;
    }
    
    // Overrides any mode from keyreader.use or keyreader.usb.port of this same source.
    KeyReaderPropertiesMode lMode = pList.getPortMode();
    if (lMode != null)
    {
      iPortMode = lMode;
    }
    
    KeyReaderPropertiesLib lLib = pList.getPortLib();
    if (lLib != null)
    {
      iPortLib = lLib;
    }
    
    KeyReaderPropertiesType lType = pList.getPortType();
    if (lType != null)
    {
      iPortType = lType;
    }
    
    // Applied after the legacy USB port, so key.port.nr wins when both appear in one source.
    Integer lPortNr = pList.getPortNr();
    if (lPortNr != null)
    {
      iPortNr = lPortNr;
    }
    
    // A blank value yields null and is skipped; any non-blank value other than "true" stores
    // false.
    Boolean lKeyReadingThreadingChangeLog = pList.getKeyReadingThreadingChangeLog();
    if (lKeyReadingThreadingChangeLog != null)
    {
      iKeyThreadingChangeLog = lKeyReadingThreadingChangeLog;
    }
    Boolean lKeyReadingThreadingChange1 = pList.getKeyReadingThreadingChange1();
    if (lKeyReadingThreadingChange1 != null)
    {
      iKeyThreadingChange1 = lKeyReadingThreadingChange1;
    }
    Boolean lKeyReadingThreadingChange2 = pList.getKeyReadingThreadingChange2();
    if (lKeyReadingThreadingChange2 != null)
    {
      iKeyThreadingChange2 = lKeyReadingThreadingChange2;
    }
    
    
    
    // Plain strings with no validation; an empty string from a source is still non-null and
    // replaces the earlier value.
    String lDeviceSource = pList.getLinuxDeviceSource();
    if (lDeviceSource != null)
    {
      iLinuxDeviceSource = lDeviceSource;
    }

    String lDeviceName = pList.getLinuxDeviceName();
    if (lDeviceName != null)
    {
      iLinuxDeviceName = lDeviceName;
    }
  }
  
  /**************************************************************************************/
  /* classes */
  /**************************************************************************************/
  protected interface KeyReaderPropertiesObject
  {
    /**
     * One configuration source; getValue returns null for a key the source does not contain, which
     * every caller treats as "not set".
     */
    public String getValue(String pField);
    public String getDescription();
  }
  
  /**************************************************************************************/
  protected abstract class KeyReaderPropertiesObjectProperties implements KeyReaderPropertiesObject
  {
    /**
     * Filled from buildDefaultProperties during this field's initialisation, which runs before a
     * subclass constructor body, so an override must not depend on fields of its own subclass.
     */
    private Properties iFile = buildDefaultProperties();
    
    /**************************************************************************************/
    public KeyReaderPropertiesObjectProperties()
    {
    }
    
    /**
     * Supplies the backing Properties for a source; returning an empty Properties makes every
     * lookup yield null.
     */
    abstract protected Properties buildDefaultProperties();
    
    /**************************************************************************************/
    public String getValue(String pKey)
    {
      // Null default so absent keys are reported as "not set" rather than as an empty value.
      return iFile.getProperty(pKey, null);
    }
  }

  /**************************************************************************************/
  protected class KeyReaderPropertiesObjectDefault extends KeyReaderPropertiesObjectProperties
  {
    public KeyReaderPropertiesObjectDefault()
    {
      super();
    }

    
    @Override
    protected Properties buildDefaultProperties()
    {
      // Every value is written in a spelling the parsers accept, so this layer never reports
      // errors and fills every mandatory field.
      Properties lProperties = new Properties();
      lProperties.setProperty(KEY_PORT_DEBUG, iOptionsDebug.DEAKTIVE.getAValue());
      lProperties.setProperty(KEY_PORT_TYPE, iOptionsType.SERIAL.getAValue());
      lProperties.setProperty(KEY_PORT_LIB, iOptionsLib.JCOM.getAValue());
      lProperties.setProperty(KEY_PORT_MODE, iOptionsMode.AKTIVE.getAValue());
      
      lProperties.setProperty(KEYREADER_OLD_CLIENT_CHECK, iOptionsOldClient.NONE.getAValue());
      // Stored as text and parsed by getInteger like any other source, e.g. "15000" becomes 15000
      // ms.
      lProperties.setProperty(KEYREADER_NEW_CLIENT_NETWORK_TIMEOUT, "15000");

      lProperties.setProperty(KEYREADER_PORT, "12345");
      lProperties.setProperty(KEYREADER_COM_TIMEOUT, "750");
      lProperties.setProperty(KEY_COM_PORT_TIMEOUT, "4000");

      lProperties.setProperty(KEY_IGNORE_READ, "0");
      lProperties.setProperty(KEY_REPEAT_WRITE, "0");

      return lProperties;
    }

    @Override
    public String getDescription()
    {
      return "App standard settings";
    }
  }
  
  protected class KeyReaderPropertiesObjectFile extends KeyReaderPropertiesObjectProperties
  {
    public KeyReaderPropertiesObjectFile()
    {
      super();
    }

    
    @Override
    protected Properties buildDefaultProperties()
    {
      // keys are stored and looked up in lower case
      Properties lProperties = new Properties()
      {
        // Properties.load stores entries through put, so every key read from the file is stored in
        // lowercase.
        @Override
        public synchronized Object put(Object pKey, Object pValue)
        {
          if (pKey instanceof String)
          {
            pKey = ((String)pKey).toLowerCase();
          }
          return super.put(pKey, pValue);
        }
        
        @Override
        public String getProperty(String pKey)
        {
          // Lookups are lowercased too, so "Key.Mode" in the file and a lookup of "key.mode" meet;
          // Properties.getProperty(key, default) routes through this override.
          return super.getProperty(pKey.toLowerCase());
        }
      };
      // The file name is appended directly to the main directory string from DanRootDirKeyReader.
      File lFile = new File(PROPERTIES_FILE);
      // A missing, non-regular or unreadable file leaves the Properties empty, so this layer
      // contributes nothing.
      if (lFile.exists() && lFile.isFile() && lFile.canRead())
      {
        try (FileInputStream lIn = new FileInputStream(lFile))
        {
          lProperties.load(lIn);
        }
        catch (Exception pEx)
        {
          // A read failure is printed and whatever was loaded before it is still returned.
          pEx.printStackTrace();
        }
      }
      return lProperties;
    }

    @Override
    public String getDescription()
    {
      return "keyreader.properties file";
    }
  }

  protected class KeyReaderPropertiesObjectCommandLine implements KeyReaderPropertiesObject
  {
    public KeyReaderPropertiesObjectCommandLine()
    {
    }
    
    @Override
    public String getValue(String pKey)
    {
      // Values come from -D options; a key absent there returns null and leaves the earlier layers
      // in effect.
      return System.getProperty(pKey, null);
    }

    @Override
    public String getDescription()
    {
      return "command line";
    }
  }

  /**************************************************************************************/
  protected class KeyReaderPropertiesList
  {
    /**
     * The source this list parses; its description labels error messages and debug output.
     */
    private KeyReaderPropertiesObject iSource;

    /**************************************************************************************/
    public KeyReaderPropertiesList(KeyReaderPropertiesObject pSource)
    {
      iSource = pSource;
    }

    /**
     * Prints the raw, unparsed strings of this source, with "null" for keys it does not set.
     */
    public void debugOutput()
    {
      System.err.println("Source: " +iSource.getDescription());
      System.err.println("PortDebug: " +iSource.getValue(KEY_PORT_DEBUG));
      System.err.println("PortMode: " +iSource.getValue(KEY_PORT_MODE));
      System.err.println("PortType: " +iSource.getValue(KEY_PORT_TYPE));
      System.err.println("PortLib: " +iSource.getValue(KEY_PORT_LIB));
      System.err.println("KeyReadingThreadingChangeLog: " + iSource.getValue(KEY_THREADING_CHANGE_LOG));
      System.err.println("KeyReadingThreadingChange1: " + iSource.getValue(KEY_THREADING_CHANGE_1));
      System.err.println("KeyReadingThreadingChange2: " + iSource.getValue(KEY_THREADING_CHANGE_2));
      System.err.println("PortNr: " +iSource.getValue(KEY_PORT_NR));
      System.err.println("Key Timeout: " +iSource.getValue(KEYREADER_COM_TIMEOUT));
      System.err.println("Key ComPort Timeout: " +iSource.getValue(KEY_COM_PORT_TIMEOUT));
      System.err.println("Adapter Network Port: " +iSource.getValue(KEYREADER_PORT));
      System.err.println("OldClient: " +iSource.getValue(KEYREADER_OLD_CLIENT_CHECK));
      System.err.println("New Adapter Timeout: " +iSource.getValue(KEYREADER_NEW_CLIENT_NETWORK_TIMEOUT));
      System.err.println("keyreader.use: " +iSource.getValue(KEYREADER_USE));
      System.err.println("keyreader.usb.port: " +iSource.getValue(KEYREADER_USB_PORT));
      System.err.println("linux.device.source: " +iSource.getValue(LINUX_DEVICE_SOURCE));
      System.err.println("linux.device.name: " +iSource.getValue(LINUX_DEVICE_NAME));
      
      System.err.println();
    }

    /**
     * Only a non-null value is an error; a missing key is simply "not set".
     */
    private void checkError(String pKey, String pValue)
    {
      if (pValue != null)
      {
        AdapterUtil.err("Unknown " +pKey +" option ("+ iSource.getDescription() +"): " +pValue);
      }
    }
    
    /**
     * Maps the raw value to a debug level in the order full, short, off; null means missing or
     * unrecognised.
     */
    public KeyReaderPropertiesDebug getPortDebug()
    {
      String lValue = iSource.getValue(KEY_PORT_DEBUG);
      if (iOptionsDebug.FULL.contains(lValue))
      {
        return new KeyReaderPropertiesDebug(PORT_DEBUG.FULL);
      }
      if (iOptionsDebug.SHORT.contains(lValue))
      {
        return new KeyReaderPropertiesDebug(PORT_DEBUG.SHORT);
      }
      if (iOptionsDebug.DEAKTIVE.contains(lValue))
      {
        return new KeyReaderPropertiesDebug(PORT_DEBUG.DEAKTIVE);
      }
      checkError(KEY_PORT_DEBUG, lValue);
      return null;
    }

    public KeyReaderPropertiesMode getPortMode()
    {
      String lValue = iSource.getValue(KEY_PORT_MODE);
      // Example: "true" or "aktiv" gives AKTIVE, "keine" gives DEAKTIVE, "on" is reported and
      // returns null.
      if (iOptionsMode.AKTIVE.contains(lValue))
      {
        return new KeyReaderPropertiesMode(PORT_MODE.AKTIVE);
      }
      if (iOptionsMode.DEAKTIVE.contains(lValue))
      {
        return new KeyReaderPropertiesMode(PORT_MODE.DEAKTIVE);
      }
      checkError(KEY_PORT_MODE, lValue);
     return null;
    }

    public KeyReaderPropertiesType getPortType()
    {
      String lValue = iSource.getValue(KEY_PORT_TYPE);
      if (iOptionsType.SERIAL.contains(lValue))
      {
        return new KeyReaderPropertiesType(PORT_TYPE.SERIAL_PORT);
      }
      if (iOptionsType.USB.contains(lValue))
      {
        return new KeyReaderPropertiesType(PORT_TYPE.USB_PORT);
      }
      if (iOptionsType.REMOTE.contains(lValue))
      {
        return new KeyReaderPropertiesType(PORT_TYPE.REMOTE);
      }
      checkError(KEY_PORT_TYPE, lValue);
     return null;
    }

    public KeyReaderPropertiesLib getPortLib()
    {
      String lValue = iSource.getValue(KEY_PORT_LIB);
      if (iOptionsLib.JCOM.contains(lValue))
      {
        return new KeyReaderPropertiesLib(PORT_LIB.JAVACOM);
      }
      if (iOptionsLib.RXTX.contains(lValue))
      {
        return new KeyReaderPropertiesLib(PORT_LIB.RXTX);
      }
      if (iOptionsLib.NONE.contains(lValue))
      {
        return new KeyReaderPropertiesLib(PORT_LIB.NONE);
      }
      checkError(KEY_PORT_LIB, lValue);
      return null;
    }
    
    /**
     * Parses a whole-number setting; pExample is only shown in the error message. A missing key
     * gives null silently, while text such as "abc" throws NumberFormatException, is reported and
     * also gives null.
     */
    public Integer getInteger(String pKey, String pExample)
    {
      String lValue = iSource.getValue(pKey);
      try
      {
        if (lValue == null) return null;
        return new Integer(lValue);
      }
      catch (NumberFormatException e)
      {
        AdapterUtil.err("Illegal parameter (" + iSource.getDescription() + "): " + pKey + "=" + lValue + ". Use: " + pExample + " (oder leer lassen)");
      }
     return null;
    }
    
    public Boolean getBoolean(String pKey)
    {
      String lValue = iSource.getValue(pKey);
      // Blank or missing values give null so the earlier layer's value is kept.
      if ((lValue != null) && (!"".equals(lValue.trim())))
      {
        // Surrounding spaces are ignored and case does not matter, so " TRUE " is true, while
        // "yes" or "1" is false.
        return "true".equalsIgnoreCase(lValue.trim());
      }
      return null;
    }
    
    /**
     * Port number for key.port.nr; the same parser handles the legacy keyreader.usb.port.
     */
    public Integer getPortNr()
    {
      return getInteger(KEY_PORT_NR, "5");
    }

    public Boolean getKeyReadingThreadingChangeLog()
    {
      return getBoolean(KEY_THREADING_CHANGE_LOG);
    }

    public Boolean getKeyReadingThreadingChange1()
    {
      return getBoolean(KEY_THREADING_CHANGE_1);
    }

    public Boolean getKeyReadingThreadingChange2()
    {
      return getBoolean(KEY_THREADING_CHANGE_2);
    }

    public Integer getKeyReaderNetworkPort()
    {
      return getInteger(KEYREADER_PORT, "12345");
    }

    public Integer getKeyReaderTimeout()
    {
      return getInteger(KEYREADER_COM_TIMEOUT, "12345");
    }
    
    public Integer getKeyReaderComPortTimeout()
    {
      return getInteger(KEY_COM_PORT_TIMEOUT, "4000");
    }
    
    public Integer getKeyIgnoreRead()
    {
      return getInteger(KEY_IGNORE_READ, "0");
    }
    
    public Integer getKeyRepeatWrite()
    {
      return getInteger(KEY_REPEAT_WRITE, "0");
    }
    
    public String getLinuxDeviceSource()
    {
      return iSource.getValue(LINUX_DEVICE_SOURCE);
    }
    
    public String getLinuxDeviceName()
    {
      return iSource.getValue(LINUX_DEVICE_NAME);
    }

    
    
    /**
     * Same order as the other enum parsers: off, serial, USB, then an error report and null for
     * anything else.
     */
    public KeyReaderPropertiesOldClientCheck getKeyReaderOldClientCheck()
    {
      String lValue = iSource.getValue(KEYREADER_OLD_CLIENT_CHECK);
      if (iOptionsOldClient.NONE.contains(lValue))
      {
        return new KeyReaderPropertiesOldClientCheck(PORT_OLD_CLIENT.NONE);
      }
      if (iOptionsOldClient.SERIAL.contains(lValue))
      {
        return new KeyReaderPropertiesOldClientCheck(PORT_OLD_CLIENT.SERIAL_PORT);
      }
      if (iOptionsOldClient.USB.contains(lValue))
      {
        return new KeyReaderPropertiesOldClientCheck(PORT_OLD_CLIENT.USB_PORT);
      }
      checkError(KEYREADER_OLD_CLIENT_CHECK, lValue);
      return null;
    }

    
    
    public Integer getKeyReaderNewNetworkTimeout()
    {
      return getInteger(KEYREADER_NEW_CLIENT_NETWORK_TIMEOUT, "3000");
    }

    
    
    /**
     * Returned unparsed; setKeyReaderPropertiesList matches it against the legacy spellings
     * itself.
     */
    public String getOldKeyReaderUse()
    {
      return iSource.getValue(KEYREADER_USE);
    }

    /**
     * A parsable value here switches the whole configuration to active javacomm USB in
     * setKeyReaderPropertiesList.
     */
    public Integer getOldKeyReaderUsbPort()
    {
      return getInteger(KEYREADER_USB_PORT, "5");
    }
  }
}
