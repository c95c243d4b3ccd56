/*
 * Holds one input stream behind a synchronized getter and setter, so every thread sees the latest
 * reference; it is null until set.
 */
package dan.keyreader.addimat.general;

import java.io.InputStream;

public class DanKeyReaderPortInputStream
{
  
  private InputStream iInputStream;

  
  public final synchronized InputStream getInputStream()
  {
    return iInputStream;
  }
  
  
  public final synchronized void setInputStream(InputStream pInputStream)
  {
    iInputStream = pInputStream;
  }

}
