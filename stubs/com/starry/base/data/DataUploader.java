/*
 * Stand-in for the analytics upload, a service that can't be had here: it logs the event's name
 * and values instead of sending them.
 */
package com.starry.base.data;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class DataUploader {

    public static void uploadUm(Context context, String event, Map<String, Object> values) {
        Log.i("DataUploader", event + " " + values);
    }
}
