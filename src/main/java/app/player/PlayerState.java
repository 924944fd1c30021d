/*
 * Holds the process-wide channel state in plain statics with no locking: the loaded groups, the
 * current group and the current channel. Positions are global: channels() flattens the groups in
 * order, each switch task turns its request into an index of that list, and switchTo sets both
 * current fields and starts LiveActivity.
 */
package app.player;

import android.content.Context;
import android.content.Intent;

import api.live.Channel.PGroup;
import api.live.Channel.PinDao;

import com.qy.kktv.miaokan.ui.act.LiveActivity;

import app.log.core.printer.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerState {

    /**
     * Empty rather than null until the channel list lands, so loops over it need no check.
     */
    public static List<PGroup> groups = Collections.emptyList();
    public static PGroup currentGroup;
    public static PinDao currentChannel;

    /**
     * Every channel of the loaded groups, in order.
     */
    public static List<PinDao> channels() {
        List<PinDao> all = new ArrayList<>();
        for (PGroup group : groups) {
            all.addAll(group.getChannelsList());
        }
        return all;
    }

    /**
     * Makes the channel at this position of channels() and its group current and brings up the
     * live screen. A position outside the list switches nothing.
     */
    public static void switchTo(Context context, int index) {
        List<PinDao> all = channels();
        // With two groups of two channels the valid positions are 0 to 3; the -1 that a failed
        // lookup produces is rejected here too.
        if (index < 0 || index >= all.size()) {
            AppLog.error("PlayerState", "no channel at " + index);
            return;
        }
        currentChannel = all.get(index);
        // The first group holding a channel equal to the chosen one becomes current.
        for (PGroup group : groups) {
            if (group.getChannelsList().contains(currentChannel)) {
                currentGroup = group;
                break;
            }
        }
        AppLog.debug("PlayerState", "switch to " + currentChannel.getPid() + " " + currentChannel.getPName());
        // Without NEW_TASK, starting an activity from a context that is not an Activity fails.
        context.startActivity(new Intent(context, LiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
