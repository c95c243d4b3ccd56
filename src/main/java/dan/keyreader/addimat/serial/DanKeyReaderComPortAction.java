/*
 * Holds the current request action behind synchronized accessors shared by the event callback and
 * writer; it starts at 0, equal to ACT_OFF.
 */
package dan.keyreader.addimat.serial;

public class DanKeyReaderComPortAction
{
    private int iAction = 0;

    protected final synchronized int getAction()
    {
        return iAction;
    }

    protected final synchronized void setAction(int pAction)
    {
        this.iAction = pAction;
    }
}
