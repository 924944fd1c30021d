/*
 * Posts tasks to the main looper through a new Handler on each call, so a task runs later even
 * when posted from the main thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final ThreadUtils instance = new ThreadUtils();

    public static ThreadUtils getInstance() {
        return instance;
    }

    /**
     * Runs the task on the main thread.
     */
    public void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
