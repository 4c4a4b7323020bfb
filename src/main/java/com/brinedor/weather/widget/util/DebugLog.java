/*
 * Sends every message to the Android debug log under one fixed tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "WeatherWidget";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
