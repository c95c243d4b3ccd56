/*
 * Synchronized holder of the port state: isState is true if any mask bit is set, e.g. state 0x04
 * with mask 0x06 gives true, with 0x01 false.
 */
package dan.keyreader.addimat.serial;

public class DanKeyReaderComPortState
{
    private int iState = DanKeyReaderAddimatComPort.ST_UNKNOWN;

    protected final synchronized boolean isState(int pState)
    {
        return (iState & pState) > 0;
    }

    protected final synchronized void setState(int pState)
    {
        this.iState = pState;
    }
}
