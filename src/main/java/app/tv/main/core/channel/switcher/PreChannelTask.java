/*
 * Finds where the current channel sits in the flattened list and switches one position back.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

import api.live.Channel.PinDao;

import app.player.PlayerState;

import java.util.List;

/**
 * Switches to the channel before the current one; from the first it wraps to the last.
 */
public class PreChannelTask extends ChannelDispatcher.Task {

    public PreChannelTask(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void run() {
        List<PinDao> all = PlayerState.channels();
        int index = all.indexOf(PlayerState.currentChannel);
        // No current channel gives -1, which like position 0 goes to the last; with 4 channels
        // that is 3, and with an empty list it is -1, which switchTo rejects.
        PlayerState.switchTo(context, index <= 0 ? all.size() - 1 : index - 1);
    }
}
