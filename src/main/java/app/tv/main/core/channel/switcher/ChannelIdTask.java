/*
 * Finds the position of the channel whose pid equals the request's channel_id and switches there.
 */
package app.tv.main.core.channel.switcher;

import android.content.Context;
import android.content.Intent;

import api.live.Channel.PinDao;

import app.player.PlayerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches to the channel whose pid is channel_id.
 */
public class ChannelIdTask extends ChannelDispatcher.Task {

    public ChannelIdTask(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    public void run() {
        List<String> ids = new ArrayList<>();
        for (PinDao channel : PlayerState.channels()) {
            ids.add(channel.getPid());
        }
        // The pid list is built in the same order as channels(), so an index here picks the same
        // channel there; no match or a missing extra gives -1, which switchTo rejects, and a
        // repeated pid resolves to its first position.
        PlayerState.switchTo(context, ids.indexOf(intent.getStringExtra("channel_id")));
    }
}
