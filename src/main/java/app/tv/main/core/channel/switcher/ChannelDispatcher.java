/*
 * Each Task keeps the Context and the request Intent it was built with and does its work in run;
 * dispatch runs it at once on the caller's thread.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

/**
 * Runs the channel-switch tasks that ThirdLaunchActivity hands it.
 */
public class ChannelDispatcher {

    public abstract static class Task implements Runnable {
        protected final Context context;
        protected final Intent intent;

        protected Task(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }

    public void dispatch(Task task) {
        task.run();
    }
}
