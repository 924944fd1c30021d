/*
 * Runs under Robolectric with the app's log sent to standard output. It alternates real sleeps,
 * which give OkHttp worker threads time to answer, with main looper idling, which runs what they
 * posted and, once a second, advances the app's clock so its timers fire.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.qy.kktv.miaokan.ui.act.LiveActivity;
import com.qy.kktv.miaokan.ui.act.ThirdLaunchActivity;
import com.vaci.tvsdk.plugin.PluginManager;

import app.player.PlayerState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: run as the README says. It does what Android does: starts the app, delivers
 * an intent from another app (-Daction, -Dchannel_num, -Dchannel_id, -Dchannel_name, -Dfrom) to
 * ThirdLaunchActivity, creates each activity that the app starts, lets -Dseconds pass and prints
 * the app's log and, once a second, what the live screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static {
        // Set in a static block so it is in place before the test method and its first log line.
        ShadowLog.stream = System.out;
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits at most 100 rounds of 100 ms, about 10 seconds, for the channel list; if it never
        // arrives, the intent is still sent with no groups.
        for (int i = 0; i < 100 && PlayerState.groups.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = new Intent(System.getProperty("action", ""));
        // Only extras given as properties are added, so the others stay absent and read as null.
        for (String extra : new String[] {"channel_num", "channel_id", "channel_name", "from"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        // setup runs create, start and resume; anything it starts is picked up in the loop below.
        Robolectric.buildActivity(ThirdLaunchActivity.class, intent).setup();
        LiveActivity live = null;
        // Defaults to 3; the loop includes both ends, so that gives status lines for seconds 0 to
        // 3.
        int seconds = Integer.getInteger("seconds", 3);
        for (int second = 0; second <= seconds; second++) {
            Intent started;
            // Drains every start queued so far, building each activity from its component's class
            // name, so activities started during another's setup are created too.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                if (activity instanceof LiveActivity) {
                    live = (LiveActivity) activity;
                }
            }
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            if (live != null) {
                // The tip and image are printed only while visible, else "-"; the toast is the
                // latest one shown, possibly in an earlier second.
                System.out.println("== " + second + " s: stream " + PluginManager.getCurrentStreamIndex()
                        + " | tip: " + (live.trialTip.getVisibility() == View.VISIBLE ? live.trialTip.getText() : "-")
                        + " | sale image: " + (live.saleImage.getVisibility() == View.VISIBLE ? "showing" : "-")
                        + " | last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Prints the channel that the requests left current, or none.
        System.out.println("== current channel: " + (PlayerState.currentChannel == null ? "none"
                : PlayerState.currentChannel.getPid() + " " + PlayerState.currentChannel.getPName()));
    }
}
