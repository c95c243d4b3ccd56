/*
 * Static helpers used by the adapter code: hex conversion of bytes, a cached host name, a cached
 * date-time stamp, console logging and a simulated Shift key press. out, err and printStackTrace
 * prefix each line with getLocalHost and getTimestamp. err also passes a new exception to
 * printStackTrace, whose detail level comes from the system property stacktrace. Both caches live
 * in static fields, so every caller in the JVM shares them.
 */
package dan.util;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

public class AdapterUtil {

	private static final boolean DEBUG = false;                     // generelles Debug-Flag
	private static final char[] HEX_DIGITS =						// Hilfs-Array fuer Konvertierung
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		  'A', 'B', 'C', 'D', 'E', 'F' };
	private static final DateFormat DT_FORMAT =						// Formatierungs-Objekt fuer Ausgabe Date/Time
		DateFormat.getDateTimeInstance();
	private static long sLastTime = 0L;                             // Letzter Request auf DT_FORMAT-Hilfsobjekt
	private static String sLastTimeStamp = null;                    // und zugehoeriger String (immer pro Sekunde)
	private static String sLocalHost = null;                        // Lokaler Host (nur einmal geholt)
	
	// Wandelt ein Byte in ein 2-stelliges Hex-String um
	public static String toHexString(byte pByte) {
		// Shifting a negative byte sign-extends it, so the mask keeps only four bits; e.g. -1
		// (0xFF) gives 15 twice, "FF".
		return new String(new char[] { HEX_DIGITS[pByte >> 4 & 0x0f], HEX_DIGITS[pByte & 0x0f] });
	}

	// Wandelt ein Byte-Array in ein lueckenloses Hex-String um
	public static String toHexString(byte[] pBytes) {
		return pBytes == null ? "null" : toHexString(pBytes, 0, pBytes.length);
	}
	
	// Wandelt einen Teil-Bereich in einem Byte-Array in ein lueckenloses Hex-String um
	public static String toHexString(byte[] pBytes, int pOffset, int pLen) {
		if (pBytes == null) { return "null"; }
		// There is no range check: pOffset+pLen must lie inside pBytes or an
		// ArrayIndexOutOfBoundsException follows, and a negative pLen fails when the array is
		// created.
		char[] chars = new char[pLen*2];
		for (int i=0; i<pLen; i++) {
			chars[2*i] = HEX_DIGITS[pBytes[pOffset+i] >> 4 & 0x0f];
			chars[(2*i)+1] = HEX_DIGITS[pBytes[pOffset+i] & 0x0f];
		}
		return new String(chars);
	}

	// Wandelt ein lueckenloses Hex-String in ein Byte-Array um
	public static byte[] toByteArrayFromHexString(String pHexString) {
		byte[] lByteArray = new byte[0];
		// Null or empty input yields an empty array, not an exception.
		if (pHexString == null || "".equals(pHexString)) { return lByteArray; }
		byte lFirstByte;
		byte lSecondByte;
		int lByteIndex = 0;
		// Each two characters make one byte, so the input must have even length; with odd length
		// the second read runs past the end and throws.
		lByteArray = new byte[pHexString.length() / 2];
		// E.g. "7F" gives 7<<4|15 = 127, and "FF" gives 15<<4|15 = 255, which the byte cast wraps
		// to -1.
		for (int i = 0; i < pHexString.length(); i++) {
			// 1. erstes Byte
			lFirstByte = Byte.decode("0x0"+pHexString.charAt(i));
			// 2. zweites Byte
			i++;
			// The "0x0" prefix lets Byte.decode read one hex digit of either case as 0..15; any
			// other character throws NumberFormatException.
			lSecondByte = Byte.decode("0x0"+pHexString.charAt(i));
			// 3. zusammensetzen
			lByteArray[lByteIndex] = (byte)(((lFirstByte << 4) | lSecondByte));
			lByteIndex++;
		}
		return lByteArray;
	}

	
	public static String getLocalHost() {
		// The lookup runs only while nothing is cached; a failure caches the placeholder, so it is
		// not retried.
		if (sLocalHost == null) {
			try {
				sLocalHost = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				sLocalHost = "unknown local host";
			}
		}
		return sLocalHost;
	}
	
	/**
	 * synchronized because the two cache fields and the shared DateFormat, which is not
	 * thread-safe, change together.
	 */
	public static synchronized String getTimestamp() {
		long now = System.currentTimeMillis();
		// E.g. if the last formatting was at 5000 ms, calls up to 5999 reuse the string and a call
		// at 6000 reformats; the initial sLastTime of 0 makes the first call format.
		if (DEBUG ||(now - sLastTime >= 1000)) {  // Nicht mehr als 1x pro Sekunde!
			sLastTime = now;
			sLastTimeStamp = DT_FORMAT.format(new Date(now));
		}
		return sLastTimeStamp;
	}

	
	public static void printStackTrace(Throwable pEx) {
		// "none" prints nothing, "1" prints only the message line, "2" (the default) adds up to
		// four frames, and "all" prints the full trace; any other value prints nothing.
		String lTracing = System.getProperty("stacktrace", "2");
		if ("none".equals(lTracing)) {return;}
		if ("1".equals(lTracing)) {
			System.err.println("AdapterUtil.printStackTrace(): "
					+ AdapterUtil.getLocalHost() + ", "
					+ AdapterUtil.getTimestamp() + ", Ex: "
					+ pEx.getMessage());
			return;
		}
		if ("2".equals(lTracing)) {
			Throwable lEx;
			System.err.println("AdapterUtil.printStackTrace(): "
					+ AdapterUtil.getLocalHost() + ", "
					+ AdapterUtil.getTimestamp() + ", Ex: "
					+ pEx.getMessage());
			lEx = pEx;
			// Walks to the innermost cause, where the failure began; e.g. for A caused by B caused
			// by C, C's frames are printed.
			while (lEx.getCause()!=null) {
				lEx = lEx.getCause();
			}
			StackTraceElement[] lStackTrace = lEx.getStackTrace();
			for (int i=0; i<lStackTrace.length && i<4; i++) {
				System.err.println("\tat " + lStackTrace[i]);
			}
		}
		if ("all".equals(lTracing)) {
			System.err.println("AdapterUtil.printStackTrace(): "
					+ AdapterUtil.getLocalHost() + ", "
					+ AdapterUtil.getTimestamp() + ", "
					+ pEx.getMessage());
			pEx.printStackTrace();
		}
	}
	
	public static void err(String pInfo) {
		System.err.println("AdapterUtil.err(): "
				+ AdapterUtil.getLocalHost() + ", "
				+ AdapterUtil.getTimestamp() + ", "
				+ pInfo);
		// At level 2 the first frame printed is err itself, followed by its callers, which shows
		// where the logging happened.
		printStackTrace(new Exception(pInfo));
	}
	
	public static void out(String pInfo) {
		System.out.println("AdapterUtil.out(): "
				+ AdapterUtil.getLocalHost() + ", "
				+ AdapterUtil.getTimestamp() + ", "
				+ pInfo);
	}

    // simuliert kurzen Druck auf die Shift-Taste
    public static void simulateShiftKey() 	{      
        try {
            // If creating the Robot throws AWTException, the exception is swallowed and nothing
            // happens; the 100 ms delays separate the press from the release.
            Robot robot = new Robot();
            robot.keyPress(KeyEvent.VK_SHIFT);
            robot.delay(100);
            robot.keyRelease(KeyEvent.VK_SHIFT);
            robot.delay(100);
        } catch (AWTException e) {
            // nicht schlimm, einfach nix tun
        }
	}
	
}
