/*
 * Tracks the last reported reader status and key, and forwards changes to a communicator as
 * events. The status methods act only when the new status differs from the current one. Every
 * status except RUNNING clears the key, and each change fires a status event, followed where
 * needed by a key-deactivated event. sendKeyReaderSchluessel and resendLastKey report the stored
 * key as active, or as deactivated when none is stored. All public methods synchronize on the
 * instance, and once close or closeOnShutdown sets the communicator to null, no further events are
 * fired.
 */
package dan.keyreader.util;

import dan.keyreader.DanKeyReaderCommunicator;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

public class DanKeyReaderDriverDefault
{
	private DanKeyReaderCommunicator iCommunicator;
	/**
	 * Starts as null, so the first status call of any kind always differs from it and fires an
	 * event.
	 */
	private DanKeyReaderStatus iStatus;
	private DanKeyReaderSchluessel iKey = null;

	public DanKeyReaderDriverDefault(DanKeyReaderCommunicator pCommunicator)
	{
		iCommunicator = pCommunicator;
	}

	public final synchronized DanKeyReaderStatus getLastSendedKeyReaderStatus()
	{
		return iStatus;
	}

	private void setLastSendedKeyReaderStatus(DanKeyReaderStatus pStatus)
	{
		iStatus = pStatus;
	}

	public final synchronized void sendKeyReaderSchluessel(DanKeyReaderSchluessel pKey)
	{
		iKey = pKey;

		sendCurrentKey();
	}


	public final synchronized DanKeyReaderSchluessel getLastSendedKeyReaderSchluessel()
	{
		return iKey;
	}

	public final synchronized void resendLastKey()
	{
		sendCurrentKey();
	}

	/**
	 * Called only from synchronized methods, so the key read here is the one those methods just
	 * stored or kept.
	 */
	private void sendCurrentKey()
	{
		DanKeyReaderSchluessel lKey = getLastSendedKeyReaderSchluessel();

		if (lKey == null)
		{
			if (iCommunicator != null)
			{
				iCommunicator.fireSchluesselDeaktivEvent();
			}
		}
		else
		{
			if (iCommunicator != null)
			{
				iCommunicator.fireSchluesselAktivEvent(lKey);
			}
		}
	}

	public final synchronized void statusError()
	{
		if (getLastSendedKeyReaderStatus() != DanKeyReaderStatus.ERROR)
		{
			// Captured before the status is overwritten, because only a switch from RUNNING to
			// ERROR also fires the deactivated event; for example, TIMEOUT to ERROR fires just the
			// status event.
			boolean lWasRunning = (getLastSendedKeyReaderStatus() == DanKeyReaderStatus.RUNNING);

			setLastSendedKeyReaderStatus(DanKeyReaderStatus.ERROR);
			iKey = null;

			if (iCommunicator != null)
			{
				iCommunicator.fireStatusEvent(getLastSendedKeyReaderStatus());

				if (lWasRunning)
				{
					iCommunicator.fireSchluesselDeaktivEvent();
				}
			}
		}
	}

	public final synchronized void statusInUse()
	{
		if (getLastSendedKeyReaderStatus() != DanKeyReaderStatus.IN_USE)
		{
			setLastSendedKeyReaderStatus(DanKeyReaderStatus.IN_USE);
			iKey = null;

			if (iCommunicator != null)
			{
				iCommunicator.fireStatusEvent(getLastSendedKeyReaderStatus());
				iCommunicator.fireSchluesselDeaktivEvent();
			}
		}
	}

	public final synchronized void statusTimeout()
	{
		if (getLastSendedKeyReaderStatus() != DanKeyReaderStatus.TIMEOUT)
		{
			setLastSendedKeyReaderStatus(DanKeyReaderStatus.TIMEOUT);
			iKey = null;

			if (iCommunicator != null)
			{
				iCommunicator.fireStatusEvent(getLastSendedKeyReaderStatus());
				iCommunicator.fireSchluesselDeaktivEvent();
			}
		}
	}

	public final synchronized void statusRunning()
	{
		// Unlike the other status changes, RUNNING keeps the stored key and fires no key event.
		if (getLastSendedKeyReaderStatus() != DanKeyReaderStatus.RUNNING)
		{
			setLastSendedKeyReaderStatus(DanKeyReaderStatus.RUNNING);

			if (iCommunicator != null)
			{
				iCommunicator.fireStatusEvent(getLastSendedKeyReaderStatus());
			}
		}
	}


	public final synchronized void close()
	{
		iCommunicator = null;
	}

	public final synchronized void closeOnShutdown()
	{
		iCommunicator = null;
	}
}
