/*
 * Holds one output stream behind a synchronized getter and setter, so every thread sees the latest
 * reference; it is null until set.
 */
package dan.keyreader.addimat.general;

import java.io.OutputStream;

public class DanKeyReaderPortOutputStream
{
  
  private OutputStream iOutputStream;

  
  public final synchronized OutputStream getOutputStream()
  {
    return iOutputStream;
  }
  
  
  public final synchronized void setOutputStream(OutputStream pOutputStream)
  {
    iOutputStream = pOutputStream;
  }

}
