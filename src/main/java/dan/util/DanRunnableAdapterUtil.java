/*
 * Base class for tasks whose work is in runInternal. start runs that work on a thread named after
 * the constructor argument, and startWithoutThread runs it on the caller's thread. Any Throwable
 * from creating or starting the thread or from runInternal is printed and then ends the JVM with
 * exit code -1. run is final, so subclasses cannot bypass this guard.
 */
package dan.util;

public abstract class DanRunnableAdapterUtil implements Runnable {

	private String iName;
	
	public DanRunnableAdapterUtil(String pName) {
		iName = pName;
	}
	
	public void start() {
		try {
			Thread lThread = createThread();
			lThread.start();
		} catch (Throwable pEx) {
			try {
				System.err.println("DanRunnableAdapterUtil.start() Application wird geschlossen1 (" + iName + "): "+pEx.getMessage());
				AdapterUtil.printStackTrace(pEx);
			} catch (Throwable e) {
			} finally {
				System.exit(-1);
			}
			
		}
	}
	
	public Thread createThread() {
		try {
			return new Thread(this,iName); 
		} catch (Throwable pEx) {
			try {
				System.err.println("DanRunnableAdapterUtil.start() Application wird geschlossen2 (" + iName + "): "+pEx.getMessage());
				AdapterUtil.printStackTrace(pEx);
			} catch (Throwable e) {
			} finally {
				System.exit(-1);
			}
			// System.exit does not return normally, so no caller receives this null.
			return null;
		}
	}


	public void startWithoutThread() {
		run();
	}
	
	public abstract void runInternal();
	
	@Override
	public final void run() {
		try {
			runInternal();
		} catch (Throwable pEx) {
			try {
				System.err.println("DanRunnableAdapterUtil.run() Application wird geschlossen3 (" + iName + "): "+pEx.getMessage());
				AdapterUtil.printStackTrace(pEx);
			} catch (Throwable e) {
			} finally {
				System.exit(-1);
			}
		}
	}

    
}
