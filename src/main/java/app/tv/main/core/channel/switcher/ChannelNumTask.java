/*
 * Converts the request's 1-based channel number into a 0-based position and switches there.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

import app.player.PlayerState;

/**
 * Switches to the channel_num-th channel of the loaded list, counted from 1 across the groups.
 */
public class ChannelNumTask extends ChannelDispatcher.Task {

    public ChannelNumTask(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void run() {
        int num;
        // A missing extra fails at trim and non-numeric text fails to parse; both give 0, which
        // becomes -1 and switches nothing.
        try {
            num = Integer.parseInt(intent.getStringExtra("channel_num").trim());
        } catch (RuntimeException e) {
            num = 0;
        }
        // Example: " 3 " trims to 3 and becomes position 2.
        PlayerState.switchTo(context, num - 1);
    }
}
