/*
 * Declares the driver contract: read the last reported status and key, resend the key, and close
 * in two variants.
 */
package dan.keyreader.util;

import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

public interface DanKeyReaderDriver
{
	DanKeyReaderStatus getLastSendedKeyReaderStatus();
	DanKeyReaderSchluessel getLastSendedKeyReaderSchluessel();
	
	void resendLastKey();
	
	void close();
	void closeOnShutdown();
}
