/*
 * Finds where the current channel sits in the flattened list and switches one position on.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

import api.live.Channel.PinDao;

import app.player.PlayerState;

import java.util.List;

/**
 * Switches to the channel after the current one; from the last it wraps to the first.
 */
public class NextChannelTask extends ChannelDispatcher.Task {

    public NextChannelTask(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void run() {
        List<PinDao> all = PlayerState.channels();
        int index = all.indexOf(PlayerState.currentChannel);
        // With no current channel indexOf gives -1, so this picks 0; from the last of 4 channels,
        // 3 + 1 is not below 4, so it wraps to 0.
        PlayerState.switchTo(context, index + 1 < all.size() ? index + 1 : 0);
    }
}
