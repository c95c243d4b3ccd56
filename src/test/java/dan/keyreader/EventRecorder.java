package dan.keyreader;

import static org.junit.jupiter.api.Assertions.fail;

import dan.keyreader.events.DanKeyReaderFehler;
import dan.keyreader.events.DanKeyReaderListener;
import dan.keyreader.events.DanKeyReaderSchluessel;
import dan.keyreader.events.DanKeyReaderStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the key reader's events in arrival order as "status:TEXT", "key:CODE" and "removed".
 */
class EventRecorder implements DanKeyReaderListener {

  /**
   * Unbounded and thread-safe: listener calls may come from other threads, and events wait here
   * until await or clear takes them.
   */
  private final LinkedBlockingQueue<String> iEvents = new LinkedBlockingQueue<>();

  /**
   * Joins the key reader as the programs do: the listener first, then the login mask.
   */
  static EventRecorder attach() {
    EventRecorder lRecorder = new EventRecorder();
    DanKeyReaderImplementation.getInstance().addKeyReaderListener(lRecorder);
    DanKeyReaderImplementation.getInstance().activateLoginMask();
    return lRecorder;
  }

  public void fehler(DanKeyReaderFehler pFehler) {
    iEvents.add("fehler");
  }

  public void status(DanKeyReaderStatus pStatus) {
    iEvents.add("status:" + pStatus);
  }

  public void schluesselAktiv(DanKeyReaderSchluessel pSchluessel) {
    iEvents.add("key:" + pSchluessel.getKeyCode());
  }

  public void schluesselDeaktiv() {
    iEvents.add("removed");
  }

  void clear() {
    iEvents.clear();
  }

  /**
   * Waits for the event and returns the events passed over before it; fails after the timeout.
   */
  List<String> await(String pEvent, int pSeconds) throws InterruptedException {
    List<String> lPassed = new ArrayList<>();
    // One deadline for the whole wait, so skipped events don't extend it; once it has passed, poll
    // returns at once with a queued event or null.
    long lEnd = System.currentTimeMillis() + pSeconds * 1000L;
    String lEvent;
    while ((lEvent = iEvents.poll(lEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
      // The matching event is consumed as well, so two awaits for "removed" need two such events.
      if (lEvent.equals(pEvent)) {
        return lPassed;
      }
      lPassed.add(lEvent);
    }
    // fail throws, so nothing is returned; the generic return type only lets it stand as the
    // result.
    return fail("no " + pEvent + " within " + pSeconds + " s; got " + lPassed);
  }
}
