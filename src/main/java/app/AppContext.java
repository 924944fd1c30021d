/*
 * Starts the app: keeps the application in a static, runs the RenmeLixManager setup calls, then
 * fetches the channel list and publishes its groups to PlayerState. Parsing runs on the OkHttp
 * worker thread, and only the assignment of PlayerState.groups is posted to the main thread.
 */
package app;

import android.app.Application;
import android.content.Context;

import api.live.Channel.ChannelList;

import app.log.core.printer.AppLog;
import app.net.ApiConfig;
import app.net.HttpClient;
import app.net.ProtoParser;
import app.player.PlayerState;
import app.renmelix.RenmeLixManager;
import app.util.ThreadUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class AppContext extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: ApiConfig, LocalStore and ChannelConfig read this static, and
        // loadChannels below reaches ApiConfig through it.
        context = this;
        RenmeLixManager.getInstance().initPluginSupport();
        RenmeLixManager.getInstance().loadRenmeLixData();
        loadChannels();
    }

    /**
     * Loads the channel list into PlayerState, on the main thread.
     */
    public void loadChannels() {
        HttpClient.enqueue(ApiConfig.getInstance().getChannelUrl(), new HttpClient.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ChannelList list = ProtoParser.parse(ChannelList.class, response.body().bytes());
                AppLog.debug("AppContext", "channel groups: " + list.getGroupsCount());
                // Until this runs, groups stays empty, so switch requests that arrive earlier find
                // no channel.
                ThreadUtils.getInstance().execute(() -> PlayerState.groups = list.getGroupsList());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request leaves groups as it was, which is empty after a fresh start.
                AppLog.error("AppContext", "channel list failed: " + e);
            }
        });
    }
}
