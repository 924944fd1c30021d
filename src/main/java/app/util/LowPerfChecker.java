/*
 * Asks the system ActivityManager, through the application's static context, whether this is a
 * low-RAM device; a missing service counts as not.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import app.AppContext;

public class LowPerfChecker {

    /**
     * True when the device says it is a low-RAM device.
     */
    public static boolean isLowPerf() {
        ActivityManager am = (ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
