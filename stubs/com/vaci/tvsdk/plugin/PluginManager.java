/*
 * Stand-in for the TV SDK's player plugin, a renderer that is not rebuilt here. It plays nothing:
 * it keeps the trial support flag and the current stream index, and after each start (a channel
 * starts on stream 0, changeStreamByIndex starts another stream) it tells the one listener that
 * the app registers, on the main thread, as the real player's start event would.
 */
package com.vaci.tvsdk.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PluginManager {

    public static boolean supportRenmeLix;
    private static int currentStreamIndex = -1;
    private static Runnable startListener;

    public static void initSupportRenmeLix(boolean support) {
        supportRenmeLix = support;
    }

    public static void setStartListener(Runnable listener) {
        startListener = listener;
    }

    public static void play(String channelId) {
        Log.i("PluginManager", "play channel " + channelId);
        changeStreamByIndex(0);
    }

    public static void changeStreamByIndex(int index) {
        Log.i("PluginManager", "stream " + index + " started");
        currentStreamIndex = index;
        if (startListener != null) {
            new Handler(Looper.getMainLooper()).post(startListener);
        }
    }

    public static int getCurrentStreamIndex() {
        return currentStreamIndex;
    }
}
