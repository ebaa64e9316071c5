// Stand-in for the maker's framework (jtbcore): sleep that swallows an interrupt (and re-sets the thread's interrupt flag).
package jtbcore.util;

public class SleepUtil {

	/** Sleeps ms milliseconds; when interrupted it returns early, keeps the interrupt flag and logs it if logInterrupt. */
	public static void sleep(long ms, boolean logInterrupt) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (logInterrupt)
				AppLogger.log("Sleep interrupted");
		}
	}
}
