/*
 * Caches the distribution channel string from resources in a public static field; setting the
 * field to null makes the next getChannel read the resource again.
 */
package app.base.common.util;

import com.android.hd.clock.qy.R;

import app.AppContext;

public class ChannelConfig {

    /** The app's distribution channel, read from its resource on first use. */
    public static String channel;

    public static String getChannel() {
        if (channel == null) {
            channel = AppContext.context.getString(R.string.app_channel);
        }
        return channel;
    }
}
