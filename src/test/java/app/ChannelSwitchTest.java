/*
 * Checks channel switching through outside intents against the two-group list from AppTestBase:
 * each action and its _ALT twin, wrap-around at both ends, exact matching, requests that must be
 * ignored, the outside-caller flag and requests the app drops.
 */
package app;

import static com.qy.kktv.miaokan.console.IntentService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qy.kktv.miaokan.ui.act.ThirdLaunchActivity;
import com.vaci.tvsdk.plugin.PluginManager;

import app.base.common.util.ChannelConfig;
import app.base.common.util.FlagStore;
import app.player.PlayerState;
import app.util.SessionConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ChannelSwitchTest extends AppTestBase {

    @Test
    public void switchesByNumberAcrossGroupsAndPlaysIt() throws Exception {
        // Number 3 counts across groups: G1 holds numbers 1 and 2, so 3 is MEMBER, the first
        // channel of G2.
        send(request(ACTION_CHANNEL_NUM, "channel_num", "3"));
        assertEquals(MEMBER, PlayerState.currentChannel);
        assertEquals(G2, PlayerState.currentGroup);
        // A newly played channel is expected to start on stream index 0.
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        send(request(ACTION_CHANNEL_NUM_ALT, "channel_num", "2"));
        assertEquals(G1, PlayerState.currentGroup);
        // MOVIES has levels 1 and 2, copied into the session map when LiveActivity played it.
        assertEquals(Arrays.asList("1", "2"), SessionConfig.getInstance().getLevelMap().get("levels"));
    }

    @Test
    public void previousWrapsFromFirstToLast() throws Exception {
        send(request(ACTION_CHANNEL_NUM, "channel_num", "1"));
        // From NEWS at position 0, previous wraps to SPORTS at position 3, and one more step back
        // reaches MEMBER.
        send(new Intent(ACTION_PRE_CHANNEL));
        assertEquals(SPORTS, PlayerState.currentChannel);
        send(new Intent(ACTION_PRE_CHANNEL_ALT));
        assertEquals(MEMBER, PlayerState.currentChannel);
    }

    @Test
    public void nextWrapsFromLastToFirst() throws Exception {
        send(request(ACTION_CHANNEL_NUM, "channel_num", "4"));
        // From SPORTS, the last channel, next wraps to NEWS, and one more step reaches MOVIES.
        send(new Intent(ACTION_NEXT_CHANNEL));
        assertEquals(NEWS, PlayerState.currentChannel);
        send(new Intent(ACTION_NEXT_CHANNEL_ALT));
        assertEquals(MOVIES, PlayerState.currentChannel);
    }

    @Test
    public void switchesById() throws Exception {
        send(request(ACTION_CHANNEL_ID, "channel_id", "202"));
        assertEquals(SPORTS, PlayerState.currentChannel);
        send(request(ACTION_CHANNEL_ID_ALT, "channel_id", "101"));
        assertEquals(NEWS, PlayerState.currentChannel);
    }

    @Test
    public void switchesByName() throws Exception {
        send(request(ACTION_CHANNEL_NAME, "channel_name", "Movies"));
        assertEquals(MOVIES, PlayerState.currentChannel);
        send(request(ACTION_CHANNEL_NAME_ALT, "channel_name", "Member Cinema"));
        assertEquals(MEMBER, PlayerState.currentChannel);
    }

    @Test
    public void requestsThatMatchNothingSwitchNothing() throws Exception {
        // Makes MOVIES current, then each later request must leave it: 5 is past the four
        // channels, 0 becomes position -1, "two" does not parse, 999 is no pid and name matching
        // is case-sensitive.
        send(request(ACTION_CHANNEL_NUM, "channel_num", "2"));
        send(request(ACTION_CHANNEL_NUM, "channel_num", "5"));
        send(request(ACTION_CHANNEL_NUM, "channel_num", "0"));
        send(request(ACTION_CHANNEL_NUM, "channel_num", "two"));
        send(request(ACTION_CHANNEL_ID, "channel_id", "999"));
        send(request(ACTION_CHANNEL_NAME, "channel_name", "movies"));
        assertEquals(MOVIES, PlayerState.currentChannel);
        // The first request's start was already taken by send, so an empty queue shows that the
        // ignored requests started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void outsideCallerSetsTheFlag() throws Exception {
        // With a from extra naming the app's own package the flag stays off; the same action
        // without from is expected to set it.
        send(request(ACTION_NEXT_CHANNEL, "from", app.getPackageName()));
        assertFalse(FlagStore.isEnabled());
        send(new Intent(ACTION_NEXT_CHANNEL));
        assertTrue(FlagStore.isEnabled());
    }

    @Test
    public void lejiaRequestIsDroppedOnlyOnCjzm2() throws Exception {
        // The channel field is set directly, skipping the resource. With this value, a request
        // whose from extra names that package is expected to finish ThirdLaunchActivity without
        // switching; with any other value the same request switches to NEWS.
        ChannelConfig.channel = "cjzm_2";
        ThirdLaunchActivity activity = send(request(ACTION_CHANNEL_NUM, "channel_num", "1").putExtra("from", "tv.lejia_zm"));
        assertTrue(activity.isFinishing());
        assertNull(PlayerState.currentChannel);
        ChannelConfig.channel = "other";
        send(request(ACTION_CHANNEL_NUM, "channel_num", "1").putExtra("from", "tv.lejia_zm"));
        assertEquals(NEWS, PlayerState.currentChannel);
    }

    @Test
    public void emptyOrUnknownActionOrNoListSwitchesNothing() throws Exception {
        // An intent with no action is expected to finish at once and, unlike an outside request,
        // leave the flag off.
        assertTrue(send(new Intent()).isFinishing());
        assertFalse(FlagStore.isEnabled());
        assertTrue(send(new Intent("com.other.ACTION")).isFinishing());
        // With the groups emptied after startup, a valid number request is expected to finish
        // without switching or starting anything.
        PlayerState.groups = Collections.emptyList();
        assertTrue(send(request(ACTION_CHANNEL_NUM, "channel_num", "1")).isFinishing());
        assertNull(PlayerState.currentChannel);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
