/*
 * Thin wrappers that pass a tag and message to android.util.Log at error and debug level.
 */
package app.log.core.printer;

import android.util.Log;

public class AppLog {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
