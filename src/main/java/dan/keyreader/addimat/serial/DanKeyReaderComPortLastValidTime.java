/*
 * Synchronized holder for the time in ms of the last accepted key answer; it starts at 0 until the
 * first valid answer.
 */
package dan.keyreader.addimat.serial;

public class DanKeyReaderComPortLastValidTime
{

    private long iLastValidKeyTime = 0;

    protected final synchronized long getLastValidKeyTime()
    {
        return iLastValidKeyTime;
    }

    protected final synchronized void setLastValidKeyTime(long pLastValidKeyTime)
    {
        iLastValidKeyTime = pLastValidKeyTime;
    }

}
