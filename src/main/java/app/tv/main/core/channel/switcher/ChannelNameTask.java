/*
 * Finds the position of the channel whose name equals the request's channel_name and switches
 * there.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

import api.live.Channel.PinDao;

import app.player.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches to the channel whose name is channel_name.
 */
public class ChannelNameTask extends ChannelDispatcher.Task {

    public ChannelNameTask(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void run() {
        List<String> names = new ArrayList<>();
        for (PinDao channel : PlayerState.channels()) {
            names.add(channel.getPName());
        }
        // Matching is exact and case-sensitive, so "movies" does not find "Movies" and yields -1,
        // which switchTo rejects; a repeated name resolves to its first position.
        PlayerState.switchTo(context, names.indexOf(intent.getStringExtra("channel_name")));
    }
}
