/*
 * Key reader contract: register or remove listeners, and switch the login mask on or off.
 */
package dan.keyreader;

import dan.keyreader.events.DanKeyReaderListener;

public interface DanKeyReader {

  public void addKeyReaderListener(
    DanKeyReaderListener pListener
  );

  public void removeKeyReaderListener(
    DanKeyReaderListener pListener
  );

  public void activateLoginMask();

  public void deactivateLoginMask();
}
