/*
 * Runs the polling thread for one port: after the boot delay it promotes ST_OPEN to ST_RUNNING,
 * then every POLLING_TIME ms sends the request byte 49 while the state is ST_RUNNING or
 * ST_DEV_FOUND. After each poll it compares the time since the last valid key with the refresh
 * timeouts to report timeouts. When the loop ends, or the thread is interrupted, it closes the
 * port and reports an error to the driver.
 */
package dan.keyreader.addimat.serial;

import dan.keyreader.addimat.general.DanKeyReaderAddimatGeneralWriter;

import java.io.IOException;

public class DanKeyReaderAddimatComWriter extends DanKeyReaderAddimatGeneralWriter
{
    private DanKeyReaderAddimatComPort iDanKeyReaderAddimatComPort;

    public DanKeyReaderAddimatComWriter(DanKeyReaderAddimatComPort pDanKeyReaderAddimatComPort)
    {
        super("COM");
        iDanKeyReaderAddimatComPort = pDanKeyReaderAddimatComPort;
    }

    private boolean isState(int pState)
    {
        return iDanKeyReaderAddimatComPort.isState(pState);
    }

    private void setState(int pState)
    {
        iDanKeyReaderAddimatComPort.setState(pState);
    }

    @Override
    public void runInternal()
    {
        int lExtremeFehlerCount = 0;

        try
        {
            // The device gets DEV_BOOT_TIME before the first request; the port search waits 750 ms
            // in total.
            Thread.sleep(DanKeyReaderAddimatComPort.DEV_BOOT_TIME);

            // Start state - periodically check for new serial number
            if (this.isState(DanKeyReaderAddimatComPort.ST_OPEN))
            {
                // If construction failed the state is ST_UNKNOWN, so the loop below breaks at once
                // and the port is closed.
                setState(DanKeyReaderAddimatComPort.ST_RUNNING);
            }

            // and request new if necessary
            while (true)
            {
                synchronized (this)
                {
                    if (isState(DanKeyReaderAddimatComPort.ST_RUNNING | DanKeyReaderAddimatComPort.ST_DEV_FOUND))
                    {
                        requestSN();
                    }
                    else
                    {
                        // ST_CLOSED or ST_UNKNOWN ends the thread.
                        break;
                    }
                }
                Thread.sleep(DanKeyReaderAddimatComPort.POLLING_TIME);
                // The last valid time starts at 0, but the check below only applies in
                // ST_DEV_FOUND, which needs a valid frame first.
                long lDiff = System.currentTimeMillis() - iDanKeyReaderAddimatComPort.getLastValidKeyTime();
                // Example with REFRESH_TIMEOUT 3000: a gap of 5000 ms reports at once; a gap of
                // 25000 ms exceeds 20000 and only counts, reporting on the third consecutive poll.
                if (isState(DanKeyReaderAddimatComPort.ST_DEV_FOUND) && lDiff > DanKeyReaderAddimatComPort.REFRESH_TIMEOUT)
                {
                    boolean lError = false;
                    if (lDiff > DanKeyReaderAddimatComPort.REFRESH_TIMEOUT_WRONG)
                    {
                        lExtremeFehlerCount++;
                        if (lExtremeFehlerCount > DanKeyReaderAddimatComPort.POLLING_TIME_CLOCK_ERROR_COUNT)
                        {
                            lError = true;
                        }
                    }
                    else
                    {
                        lError = true;
                    }

                    if (lError)
                    {
                        // After a timeout the state is ST_RUNNING, so the next poll resets the
                        // counter, and the next valid frame makes the device found again.
                        setState(DanKeyReaderAddimatComPort.ST_RUNNING);
                        DanKeyReaderAddimatComPort.sysError("Timeout after " + DanKeyReaderAddimatComPort.REFRESH_TIMEOUT / 1000 + " sec.");
                        iDanKeyReaderAddimatComPort.getReaderStatus().printStatus();
                        iDanKeyReaderAddimatComPort.getDriver().statusTimeout();
                    }
                }
                else
                {
                    lExtremeFehlerCount = 0;
                }
            }
        }
        catch (InterruptedException e)
        {
        }

        // Also reached on interrupt; the port is closed before the driver gets the error status.
        iDanKeyReaderAddimatComPort.close();
        iDanKeyReaderAddimatComPort.getDriver().statusError();
    }

    private void requestSN()
    {
        try
        {
            // A new request is sent only when no input is pending, or when bytes are pending and
            // more than REPOLL_TIMEOUT has passed since the last valid key, giving a partial frame
            // time to complete.
            if (iDanKeyReaderAddimatComPort.getInputStream().available() == 0)
            {
                iDanKeyReaderAddimatComPort.getOutputStream().write(49);
                iDanKeyReaderAddimatComPort.getOutputStream().flush();
                iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_WAITFOR_SN);
            }
            else if ((System.currentTimeMillis() - (iDanKeyReaderAddimatComPort.getLastValidKeyTime())) > DanKeyReaderAddimatComPort.REPOLL_TIMEOUT)
            {
                iDanKeyReaderAddimatComPort.getOutputStream().write(49);
                iDanKeyReaderAddimatComPort.getOutputStream().flush();
                iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_WAITFOR_SN);
            }

        }
        catch (IOException e)
        {
            if (isState(DanKeyReaderAddimatComPort.ST_DEV_FOUND))
            {
                setState(DanKeyReaderAddimatComPort.ST_RUNNING);
                DanKeyReaderAddimatComPort.sysError("requestSN() - " + e);
            }
            // Each failing poll reports an error to the driver and cancels the pending request.
            iDanKeyReaderAddimatComPort.getDriver().statusError();
            iDanKeyReaderAddimatComPort.setAction(DanKeyReaderAddimatComPort.ACT_OFF);
        }
    }
}
