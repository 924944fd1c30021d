/*
 * Robolectric tests that drive the trial flow of RenmeLixManager through the live screen and check
 * what the user would see. Each test plays a channel by broadcasting a channel-number request,
 * lets simulated seconds go by with pass or settle, and then reads the manager's fields, the
 * screen's views, broadcast product-dialog intents, toasts, logged upload events and quota
 * counters kept in LocalStore. The helpers below wrap those reads. Tests also change shared
 * singletons directly (watch list, VIP flag, stored quotas, low-RAM flag) to reach cases that the
 * trial data alone does not give.
 */
package app;

import static com.qy.kktv.miaokan.console.IntentService.ACTION_CHANNEL_NUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import api.market.TryWatchOuterClass.PindaoTryWatch;

import com.android.hd.clock.qy.R;
import com.qy.kktv.miaokan.ui.act.LiveActivity;
import com.vaci.tvsdk.plugin.PluginManager;

import app.renmelix.RenmeLixManager;
import app.store.LocalStore;
import app.user.UserManager;
import app.util.PluginConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TrialTest extends AppTestBase {

    /**
     * A singleton is returned on every call, so fields a test assigns are the same ones the app
     * reads.
     */
    RenmeLixManager manager() {
        return RenmeLixManager.getInstance();
    }

    LiveActivity screen() {
        return live.get();
    }

    /**
     * Tests play "1" and then "2" to leave channel 2 and enter it afresh.
     */
    void play(String num) throws InterruptedException {
        send(request(ACTION_CHANNEL_NUM, "channel_num", num));
    }

    /** The product_countdown of each product dialog asked for, in order. */
    List<Integer> productDialogs() {
        List<Integer> countdowns = new ArrayList<>();
        // Every broadcast sent so far is replayed, so within a test the list only grows: two
        // requests give [-1, -1]. A dialog intent without the extra reads as 0, which differs from
        // the -1 and 15 the tests expect.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_SHOW_PRODUCTDIALOG".equals(intent.getAction())) {
                countdowns.add(intent.getIntExtra("product_countdown", 0));
            }
        }
        return countdowns;
    }

    int quota(String key) {
        // The key goes through buildKey so the count read is the one the manager writes. It is 0
        // when nothing was stored, so an untouched counter reads as zero.
        return LocalStore.getInstance().getInt(manager().buildKey(key), 0);
    }

    boolean logged(String text) {
        // Matches a substring of any log message, which includes the "event values" lines that the
        // DataUploader stub logs in place of uploads.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startLoadsTrialDataAndFailuresLeaveNone() throws Exception {
        // The starting data: support on, trial source id 7 and one channel entry.
        assertTrue(PluginManager.supportRenmeLix);
        assertEquals(7, manager().sourceWatch.getId());
        assertEquals(1, manager().pindaoWatchList.size());
        // The server drops the connection, so restart must leave both the source and the entry
        // list empty.
        trialResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        restart();
        assertNull(manager().sourceWatch);
        assertTrue(manager().pindaoWatchList.isEmpty());
        trialResponse = new MockResponse().setBody("not a protobuf");
        // The source is set before restart so the assertion shows that a bad body clears old data
        // rather than just loading nothing.
        manager().sourceWatch = trialData().getSourceList();
        restart();
        assertNull(manager().sourceWatch);
        // Turning support off in PluginConfig has to reach PluginManager's flag on restart and
        // also leave no trial data.
        PluginConfig.getInstance().supportRenmeLix = false;
        manager().sourceWatch = trialData().getSourceList();
        restart();
        assertFalse(PluginManager.supportRenmeLix);
        assertNull(manager().sourceWatch);
    }

    @Test
    public void memberChannelTrialShowsImageThenSecondsAndEnds() throws Exception {
        // Channel 3 is a member-channel trial: the image shows at 2 s and is gone by 5 s, when the
        // tip reads 10 s left.
        play("3");
        assertTrue(manager().hasRemainingQuota(MEMBER, G2));
        pass(2);
        assertEquals(View.VISIBLE, screen().saleImage.getVisibility());
        pass(3);
        assertEquals(View.GONE, screen().saleImage.getVisibility());
        assertEquals("Trial: 10 s left", screen().trialTip.getText().toString());
        // At 10 s the quota is already spent, yet no dialog comes until the trial ends at 15 s.
        // That dialog has countdown -1 and comes with the trial_end toast.
        pass(5);
        assertFalse(manager().hasRemainingQuota(MEMBER, G2));
        assertTrue(productDialogs().isEmpty());
        pass(5);
        assertEquals(Arrays.asList(-1), productDialogs());
        assertEquals(app.getString(R.string.trial_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberEntriesMatchByChannelOrGroupAndNeedLimits() throws Exception {
        PindaoTryWatch entry = PindaoTryWatch.newBuilder().setLimitNum(1).setLimitSeconds(10).setRanges("x,g2").setRangeType(2).build();
        // The first entry matches by channel range but has limitNum 0. The second matches group g2
        // from "x,g2" with range type 2.
        manager().pindaoWatchList = new ArrayList<>(Arrays.asList(entry.toBuilder().setLimitNum(0).setRanges("202").setRangeType(1).build(), entry));
        assertTrue(manager().hasRemainingQuota(SPORTS, G2));
        assertFalse(manager().hasRemainingQuota(NEWS, G1));
        // Both are expected to fail: " g2" with a leading space is not taken as g2, and range type
        // 3 is not a match.
        manager().pindaoWatchList = new ArrayList<>(Arrays.asList(entry.toBuilder().setRanges("x, g2").build(), entry.toBuilder().setRangeType(3).build()));
        assertFalse(manager().hasRemainingQuota(SPORTS, G2));
    }

    @Test
    public void passiveTrialCountsDownThenSwitchesToVipStream() throws Exception {
        play("2");
        pass(2);
        // The passive countdown runs to 5 s, so at 2 s three seconds remain and stream 0 still
        // plays.
        assertEquals("VIP stream trial in 3 s", screen().trialTip.getText().toString());
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        pass(3);
        assertEquals(1, PluginManager.getCurrentStreamIndex());
        // The automatic switch counts one passive trial, and none is counted as active.
        assertEquals(1, quota("ktrySouce_p"));
    }

    @Test
    public void noPassiveTrialOnLowRamDeviceOrForVipUser() throws Exception {
        // With the device marked low-RAM, nothing switches even after the 5 s countdown.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        play("2");
        pass(6);
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(false);
        UserManager.getInstance().setVip(true);
        play("1");
        play("2");
        pass(6);
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        // The 16 seconds here run past the 15 s member trial. For a VIP user that trial gives no
        // dialog and hides the tip.
        play("3");
        pass(16);
        assertTrue(productDialogs().isEmpty());
        assertEquals(View.GONE, screen().trialTip.getVisibility());
    }

    @Test
    public void activeTrialEndsBackOnNormalStreamWithProductDialog() throws Exception {
        play("2");
        // A manual switch to level 1 counts an active trial and shows the start toast.
        manager().onManualSwitch(1);
        settle();
        assertEquals(1, quota("ktrySouce_a"));
        assertEquals(app.getString(R.string.trial_vip_start), ShadowToast.getTextOfLatestToast());
        pass(1);
        assertEquals(View.VISIBLE, screen().saleImage.getVisibility());
        // The stream is still VIP after 11 s and is back on 0 after 12 s. That end brings a dialog
        // with countdown 15, unlike the -1 of a member trial, and a second toast. The passive
        // counter stays 0.
        pass(10);
        assertEquals(1, PluginManager.getCurrentStreamIndex());
        pass(1);
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        assertEquals(Arrays.asList(15), productDialogs());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, quota("ktrySouce_p"));
    }

    @Test
    public void streamChoiceIsUploadedAndCheckedAgainstTheActiveQuota() throws Exception {
        play("2");
        manager().onStreamSelected(1);
        PluginManager.changeStreamByIndex(1);
        settle();
        assertEquals(1, quota("ktrySouce_a"));
        // An array lets the lambdas store their results; all three are checked only at the end.
        boolean[] allowed = new boolean[3];
        manager().checkTrialAllowed(2, result -> allowed[0] = result);
        assertFalse(manager().passive);
        // A stream chosen through onStreamSelected is not logged as a manual switch; only
        // onManualSwitch logs one.
        assertFalse(logged("manual_switch_stream"));
        manager().onManualSwitch(0);
        settle();
        assertTrue(logged("manual_switch_stream"));
        // With three active trials stored, stream 2 is refused while stream 1 still passes.
        LocalStore.getInstance().putInt(manager().buildKey("ktrySouce_a"), 3);
        manager().checkTrialAllowed(2, result -> allowed[1] = result);
        manager().checkTrialAllowed(1, result -> allowed[2] = result);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
        assertTrue(allowed[2]);
    }

    @Test
    public void failedVipStreamsFallBackAndEndPassiveTrialsForTheChannel() throws Exception {
        play("2");
        assertTrue(manager().onStreamFailed(1));
        manager().onManualSwitch(1);
        settle();
        // A failure during an active trial falls back to stream 0 with no product dialog.
        assertFalse(manager().onStreamFailed(1));
        settle();
        assertEquals(0, PluginManager.getCurrentStreamIndex());
        assertTrue(productDialogs().isEmpty());
        // Coming back to channel 2 after that failure, no passive switch happens.
        play("1");
        play("2");
        pass(6);
        assertEquals(0, PluginManager.getCurrentStreamIndex());
    }

    @Test
    public void queriesReadTheLevelsOfThePlayingChannel() throws Exception {
        play("2");
        RenmeLixManager manager = manager();
        // Channel 2 has a single VIP level, level 1. Out-of-range indexes such as 2 and -1 are not
        // VIP.
        assertEquals(1, manager.countHighQualityLevels());
        assertTrue(manager.hasVipLevels());
        assertTrue(manager.isLevelVip(1));
        assertFalse(manager.isLevelVip(0) || manager.isLevelVip(2) || manager.isLevelVip(-1));
        assertFalse(manager.isCurrentStreamVip() || manager.isTrialActive());
        pass(5);
        assertTrue(manager.isCurrentStreamVip() && manager.isTrialActive());
        // Once the user is VIP, no level counts as VIP or high quality.
        UserManager.getInstance().setVip(true);
        assertEquals(0, manager.countHighQualityLevels());
        assertFalse(manager.hasVipLevels() || manager.isLevelVip(1) || manager.isCurrentStreamVip());
    }

    @Test
    public void productDialogOnDemandOnlyDuringATrial() throws Exception {
        play("2");
        // Before the passive switch at 5 s, neither call sends a dialog. Once the trial runs, each
        // sends one with countdown -1.
        assertFalse(manager().showProductIfTrial());
        manager().maybeShowProduct();
        assertTrue(productDialogs().isEmpty());
        pass(5);
        assertTrue(manager().showProductIfTrial());
        manager().maybeShowProduct();
        assertEquals(Arrays.asList(-1, -1), productDialogs());
        manager().uploadMemberPopupShow();
        // trialId 7 is the source id from the starting data.
        assertTrue(logged("member_popup_show {trialId=7"));
    }

    @Test
    public void resetAndPlayerEventsStopTheTrial() throws Exception {
        play("3");
        pass(2);
        // Reset in the middle of a member trial hides the image and stops its timers: no dialog
        // comes in the 15 s that follow.
        manager().reset();
        assertEquals(View.GONE, screen().saleImage.getVisibility());
        assertFalse(manager().isTrialActive());
        pass(15);
        assertTrue(productDialogs().isEmpty());
        play("2");
        pass(5);
        // This player event leaves the passive flag set and streamIndex at -1.
        manager().onPlayerEvent("av", 1);
        assertTrue(manager().passive);
        assertEquals(-1, manager().streamIndex);
        manager().endTrial(false);
        assertEquals(app.getString(R.string.trial_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveScreenShowsAndHidesTheTrialUi() throws Exception {
        play("2");
        // The live screen registers itself as the manager's listener, and cancelTimers hides its
        // tip.
        assertSame(screen(), manager().listener);
        pass(3);
        assertEquals("VIP stream trial in 2 s", screen().trialTip.getText().toString());
        manager().cancelTimers();
        assertEquals(View.GONE, screen().trialTip.getVisibility());
    }
}
