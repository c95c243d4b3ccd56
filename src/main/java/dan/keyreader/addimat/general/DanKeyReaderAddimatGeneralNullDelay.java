/*
 * Holds back "no key" reports before they reach the reader base. A null code is forwarded only
 * after more than iComTimeout ms of consecutive nulls. After that, iKeyWasNull is a
 * KeyReaderLastKeyForceNull, so further nulls pass at once. Any non-null code ends the run. For
 * example, with a timeout of 500, nulls at 0 and 300 ms are held and the null at 600 ms is
 * forwarded. A code equal to the last one sent, or any code when none is held, is forwarded. A
 * different code sends null first.
 */
package dan.keyreader.addimat.general;

import dan.keyreader.util.DanKeyReaderDriverDefault;
import dan.keyreader.util.KeyReaderProperties;

import java.util.Arrays;

public abstract class DanKeyReaderAddimatGeneralNullDelay extends DanKeyReaderAddimatGeneralReaderAbstract
{
  
  /**
   * Stays null while a key is present; a KeyReaderLastKeyTimer during a run of nulls, and a
   * KeyReaderLastKeyForceNull once a null has been forwarded.
   */
  private KeyReaderLastKey iKeyWasNull;
  protected int iComTimeout;

  
  protected DanKeyReaderAddimatGeneralNullDelay(DanKeyReaderDriverDefault pDriver, DanKeyReaderPortReaderRunStatus pReaderStatus)
  {
    super(pDriver, pReaderStatus);
    // Read once at construction and compared in milliseconds by
    // KeyReaderLastKeyTimer.isLimitPassed.
    iComTimeout = KeyReaderProperties.getInstance().getKeyTimeout();
  } // DanKeyReaderAddimatGeneralNullDelay()

  
  protected void setKeyCode(byte[] pKeyCode)
  {
    setReaderStatus("(nullDelay).setKeyCode(): set key?");
    if (pKeyCode==null) {
      // a missing key is only passed on after the timeout has passed
      if (iKeyWasNull==null) {
        // The first null of a run starts the clock.
        iKeyWasNull = new KeyReaderLastKeyTimer();
      }
      boolean lNullSend = iKeyWasNull.isNullSend();
      boolean lLimitPassed = iKeyWasNull.isLimitPassed();
      if (lNullSend || lLimitPassed) {
        // The switch to ForceNull makes later nulls of the same run skip the wait.
        if (!(iKeyWasNull instanceof KeyReaderLastKeyForceNull)) {
          // Implementation of KeyReaderLastKey has to be changed
          iKeyWasNull = new KeyReaderLastKeyForceNull();
        }
        super.setKeyCode(null);
      }
      // key was null, not null was sent 
      // and limit not past --> not send
    }
    else {
      // A real key ends the null run, so the next null waits the full timeout again.
      iKeyWasNull = null;
      if (Arrays.equals(pKeyCode, getLastSendedKeyCode())) {
        super.setKeyCode(pKeyCode);
      }
      else if (getLastSendedKeyCode()==null) {
        super.setKeyCode(pKeyCode);
      }
      else {
        // A new code B while A is held sends null, which the base stores. The next B then finds no
        // held code and is sent through the branch above.
        super.setKeyCode(null);
      }
    }
    setReaderStatus("(nullDelay).setKeyCode(): finished");
  } // setKeyCode()

  
  // ......................................................................
  
  
  public class KeyReaderLastKeyTimer implements KeyReaderLastKey
  {
    private long iTimestamp;
    private boolean iIsNullSend = false;

    public KeyReaderLastKeyTimer() {
      iTimestamp = System.currentTimeMillis();
    }
    public boolean isLimitPassed() {
      // The comparison is strict: with a timeout of 500, exactly 500 ms is not yet past.
      return (System.currentTimeMillis()-iTimestamp)>iComTimeout;
    }
    public boolean isNullSend() {
      return iIsNullSend;
    }
    public void setSendNull() {
      iIsNullSend = true;
    }
  } // class KeyReaderLastKeyTimer


  // ......................................................................
  
  
  public class KeyReaderLastKeyForceNull implements KeyReaderLastKey
  {
    private boolean iIsNullSend = false;

    public KeyReaderLastKeyForceNull() {
    }
    public boolean isLimitPassed() {
      // Always true, so nulls are forwarded without waiting.
      return true;
    }
    public boolean isNullSend() {
      return iIsNullSend;
    }
    public void setSendNull() {
      iIsNullSend = true;
    }
  } // class KeyReaderLastKeyForceNull


  // ......................................................................
  
  
  public interface KeyReaderLastKey
  {
    boolean isLimitPassed();
    boolean isNullSend();
    void setSendNull();
  }

}
