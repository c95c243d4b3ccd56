/*
 * setKeyCode hands a code to the driver, as a DanKeyReaderSchluessel carrying its hex text or as
 * null, and records the code and the time. Repeats of the same non-null code are dropped. A
 * repeated null is resent only if more than 2000 ms have passed since the last send. Subclasses
 * read the recorded code through getLastSendedKeyCode.
 */
package dan.keyreader.addimat.general;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.util.DanKeyReaderDriverDefault;
import dan.util.AdapterUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * Addimat reader passing read key codes on to the driver
 */
public abstract class DanKeyReaderAddimatGeneralReaderAbstract extends DanKeyReaderAddimatGeneralReader 
{
  private DanKeyReaderPortReaderRunStatus iReaderStatus;
  /**
   * Time in milliseconds of the last forward; -1 means nothing has been forwarded yet.
   */
  private long iLastSendedKey = -1;
  /**
   * Null both before the first send and after a null has been forwarded.
   */
  private byte[] iActKeyCode = null;
  private DanKeyReaderDriverDefault iDriver;

  
  protected DanKeyReaderAddimatGeneralReaderAbstract(DanKeyReaderDriverDefault pDriver, DanKeyReaderPortReaderRunStatus pReaderStatus)
  {
    iDriver = pDriver;
    iReaderStatus = pReaderStatus;
  } // DanKeyReaderAddimatGeneralReaderAbstract()


  /**
   * clears the collected reader status entries
   */
  protected void clearReaderStatus()
  {
    if (iReaderStatus!=null) iReaderStatus.clearStatusList();
  }
  
  
  protected void setReaderStatus(String pStatus)
  {
    // All status calls do nothing when the reader was built without a status log.
    if (iReaderStatus!=null) iReaderStatus.addStatus(pStatus);
  }
  
  
  protected byte[] getLastSendedKeyCode()
  {
    return iActKeyCode;
  }
  
  
  
  protected void setKeyCode(byte[] pKeyCode)
  {
    setReaderStatus("(readerAbstract).setKeyCode(): set key?");
    long lNow = new Date().getTime();
    // Arrays.equals is also true when both codes are null.
    if (Arrays.equals(iActKeyCode, pKeyCode)) {
      boolean lStopSending = true;
      // For example, if null was sent at 1000 ms, a null at 2500 ms is dropped and a null at 3001
      // ms is resent, because 1000+2000<3001.
      if (pKeyCode==null && (iLastSendedKey<0 || iLastSendedKey+2000<lNow)) {
        lStopSending = false;
      }
      if (lStopSending) {
        setReaderStatus("(readerAbstract).setKeyCode(): stop sending");
        return;
      }
    }
    iLastSendedKey = lNow;
    iActKeyCode = pKeyCode;
    if (iActKeyCode==null) {
      iDriver.sendKeyReaderSchluessel(null);
    }
    else {
      DanKeyReaderSchluessel lKey = new DanKeyReaderSchluessel(AdapterUtil.toHexString(iActKeyCode));
      iDriver.sendKeyReaderSchluessel(lKey);
    }
    setReaderStatus("(readerAbstract).setKeyCode(): key sended");
  } // setKeyCode()

}
