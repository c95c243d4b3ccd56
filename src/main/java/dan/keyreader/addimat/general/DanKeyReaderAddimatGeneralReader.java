package dan.keyreader.addimat.general;

import dan.keyreader.comm.interfaces.DanCommSerialPortEventListener;

/**
 * Base for Addimat readers receiving serial port events
 */
public abstract class DanKeyReaderAddimatGeneralReader implements DanCommSerialPortEventListener
{
  
  
}
