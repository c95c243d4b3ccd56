/*
 * Collects timestamped status messages until they are cleared, and prints them to stderr after the
 * current time. Every method synchronizes on the instance, so adding, clearing and printing from
 * different threads never interleave within the list.
 */
package dan.keyreader.addimat.general;

import java.util.ArrayList;
import java.util.Date;

/**
 * Logger for the addimat driver
 */
public class DanKeyReaderPortReaderRunStatus
{
  
  /**
   * Grows with each addStatus until clearStatusList empties it.
   */
  private final ArrayList<StatusTimestamp> iStatusList = new ArrayList<StatusTimestamp>();

  
  public final synchronized void clearStatusList()
  {
    iStatusList.clear();
  }
  
  
  public final synchronized void addStatus(String pStatus)
  {
    iStatusList.add(new StatusTimestamp(pStatus));
  }

  
  public final synchronized void printStatus()
  {
    System.err.println("Current time: "+(new Date()).toLocaleString());
    for (StatusTimestamp lStatus : iStatusList) {
      System.err.println(lStatus.toString());
    }
  }


  // ......................................................................

  
  class StatusTimestamp
  {
    private String iStatus;
    private Date iDate;

    /**
     * The timestamp is taken here, that is, when addStatus is called.
     */
    public StatusTimestamp(String pStatus) {
      iStatus = pStatus;
      iDate = new Date();
    }
    
    @Override
    public String toString() {
      return "Status: "+iDate.toLocaleString()+": "+iStatus;
    }
  } // class StatusTimestamp

} // class DanKeyReaderPortReaderRunStatus
