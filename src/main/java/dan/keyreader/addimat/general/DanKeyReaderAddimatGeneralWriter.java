package dan.keyreader.addimat.general;

import dan.util.DanRunnableAdapterUtil;

/**
 * Base for Addimat writers running in their own runnable
 */
public abstract class DanKeyReaderAddimatGeneralWriter extends DanRunnableAdapterUtil
{
  
  /**
   * Thread name carries the given name for identification.
   */
  public DanKeyReaderAddimatGeneralWriter(String pName)
  {
    super("DanKeyReaderAddimatGeneralWriter für: "+pName);
  }
  
  /**
   * Work to be done by the runnable; supplied by each writer.
   */
  public abstract void runInternal();

}
