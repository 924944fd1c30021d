/*
 * Tells whether the calling thread is running the main looper.
 */
package app.util;

import android.os.Looper;

public class DeviceUtils {

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
