/*
 * Prints a message only when the process-wide switch, this instance's flag and the level threshold
 * all allow it. AppLogImpl sets the flag and the level from AppConfig at init.
 */
package r9;

import android.util.Log;

/**
 * The static print switch, usable before any init, and on top of it each instance's log flag and
 * level filter.
 */
public class LogConfig {

    private static volatile boolean printing;

    public volatile boolean enabled;
    public volatile int level;

    public static void setPrinting(boolean enabled) {
        printing = enabled;
    }

    /** level is an android.util.Log priority. */
    public void log(int level, String message) {
        if (printing && enabled && level >= this.level) Log.println(level, "AppLog", message);
    }
}
