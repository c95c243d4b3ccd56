package dan.keyreader.addimat;

import dan.util.AdapterUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * Command line probe: opens the serial port named by the first argument, sends '1' and prints
 * whatever arrives for ten seconds.
 */
public class AddimatTest
{
  private static SerialPort sSerialPort;
  private static MyReader sMyReader;
  
  public static void main(String[] pArgs)
  {
    // Watchdog thread started first, so the program ends after ten seconds even when opening the
    // port fails or hangs.
    Thread lStop = new Thread(new MyStop());
    lStop.start();
    try {
      // Throws ArrayIndexOutOfBoundsException when no port name is given.
      CommPortIdentifier lPort = CommPortIdentifier.getPortIdentifier(pArgs[0]);
      // Waits up to 1000 ms for the port if another owner holds it.
      sSerialPort = (SerialPort)lPort.open("DanSoftware", 1000);
      // True when the port is not already at 9600 baud, 8 data bits, 1 stop bit, no parity; only
      // printed here.
      boolean lSetParams = sSerialPort.getBaudRate() != 9600
        || sSerialPort.getDataBits() != 8
        || sSerialPort.getStopBits() != 1
        || sSerialPort.getParity() != SerialPort.PARITY_NONE;
      System.err.println("lSetParams "+lSetParams);
      System.err.println("DanKeyReadderAddimatUsbPort: getSerialPort().getBaudRate()"+sSerialPort.getBaudRate());
      System.err.println("DanKeyReadderAddimatUsbPort: getSerialPort().getValueDataBits8()"+sSerialPort.getDataBits());
      System.err.println("DanKeyReadderAddimatUsbPort: getSerialPort().getValueStopBits1()"+sSerialPort.getStopBits());
      System.err.println("DanKeyReadderAddimatUsbPort: getSerialPort().getValueParityNone()"+sSerialPort.getParity());
      sMyReader = new MyReader();
      sSerialPort.addEventListener(sMyReader);
      sSerialPort.notifyOnDataAvailable(true);
      sSerialPort.getOutputStream().write('1');
      sSerialPort.getOutputStream().flush();
    }
    catch (NoSuchPortException e) {
      e.printStackTrace();
    }
    catch (PortInUseException e) {
      e.printStackTrace();
    }
    catch (TooManyListenersException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Closes the port after ten seconds and exits the process, whatever state the reading is in.
   */
  static class MyStop implements Runnable
  {
    public void run()
    {
      try {
        Thread.sleep(10000);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (sSerialPort!=null) {
        System.err.println("Closing port: "+sSerialPort.getName());
        sSerialPort.removeEventListener();
        sSerialPort.close();
      }
      System.exit(0);
    }
  }

  static class MyReader implements SerialPortEventListener
  {
    public void serialEvent(SerialPortEvent pEvent)
    {
      try {
        System.err.println("Event received");
        if (pEvent.getEventType()==SerialPortEvent.DATA_AVAILABLE) {
          // Reads only what is buffered now; a frame arriving in several parts is parsed piece by
          // piece.
          int lAvailable = sSerialPort.getInputStream().available();
          byte[] lBuffer = new byte[lAvailable];
          sSerialPort.getInputStream().read(lBuffer, 0, lAvailable);
          byte[] lKeyCode;
          // A 9 byte buffer is treated as an STX/ETX frame, any other length as the text format.
          if (lBuffer.length==9) {
            lKeyCode = extractKeyCodeEnq1(lBuffer);
          }
          else {
            // standard format: hex key code followed by "01OUT"
            lKeyCode = extractKeyCodeStandard(lBuffer);
          } // else
          System.err.println("serialEvent() Code: "+AdapterUtil.toHexString(lKeyCode));
        } // if
      } // try
      catch (IOException lIOException) {
        lIOException.printStackTrace();
      }
    } // serialEvent()

    
    /**
     * Extract the key code from data of the standard version
     * of communication
     * 
     * @param pKey received data
     * @return extracted key code or null
     */
    private byte[] extractKeyCodeStandard(byte[] pKey)
    {
      String lString = new String(pKey);
      int lIndex = lString.indexOf("01OUT");
      // The key starts at index 2, so a marker at index 0 or 1 gives no key.
      if (lIndex > 1) {
        String lKey = lString.substring(2, lIndex);
        return toByteArrayFromHexString(lKey); 
      }
      return null;
    } // extractKeyCodeStandard()

    
    /**
     * Extract the key code from a 9 byte frame: STX (0x02), six key bytes,
     * ETX (0x03) and an XOR checksum over the key bytes.
     * 
     * @param pBuffer received data
     * @return extracted key code, or null if the frame or checksum is invalid
     *         or all key bytes are zero
     */
    private byte[] extractKeyCodeEnq1(byte[] pBuffer)
    {
      if (pBuffer.length==9) {
        if (pBuffer[0]==0x02 && pBuffer[7]==0x03) {
          byte[] keyCode = new byte[6];
          byte b = '\0';
          byte crc = '\0';
          boolean anyGreater0 = false;
          for (int i=0; i<6; i++) {
            b = pBuffer[i+1];
            keyCode[i] = b;
            crc ^= b;
            if (b != 0) anyGreater0 = true;
          }
          // Example: key bytes 01 02 03 00 00 00 give checksum 01^02^03 = 00, so pBuffer[8] must
          // be 0x00.
          if (crc != pBuffer[8]) return null;
          return anyGreater0 ? keyCode : null;
        } // if
      } // if
      return null;
    } // extractKeyCodeEnq1()

    
    /** 
     * Convert a hexadecimal string to a byte array 
     *  
     * The paramter has to be encoded like this: AA2454A8FF567703 
     *  
     * @param pHexString 
     * @return byte array converted from string 
     */  
    private static byte[] toByteArrayFromHexString(String pHexString) {  
      int j = 0;  
      byte[] lByteArray = new byte[0];            
      if (pHexString != null && !"".equals(pHexString)) {                                                                 
        lByteArray = new byte[pHexString.length() / 2];   

        // Two characters per byte; an odd length makes the last read run past the end and throw.
        for (int i=0; i < pHexString.length(); i++) {
          // Byte.decode on "0x0" plus one character gives that digit's value 0 to 15, or throws
          // for a non-hex character.
          byte lFirstByte = Byte.decode("0x0"+pHexString.charAt(i));
          i++;
          byte lSecondByte = Byte.decode("0x0"+pHexString.charAt(i));
          lByteArray[j] = (byte) ((lFirstByte<<4) | lSecondByte);
          j++;                  
        } // for                                               
      } // if             
      return lByteArray;  
    } // toByteArrayFromHexString()

  } // class MyReader 

} // class AddimatTest
