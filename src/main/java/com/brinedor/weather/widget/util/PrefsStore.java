/*
 * Thin static wrapper over one private SharedPreferences file, so callers read and write a shared
 * store by key, with a default for missing keys.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 小部件的设置与缓存
 */
public class PrefsStore {

    /**
     * The tests open this same file by name with getSharedPreferences.
     */
    private static final String PREFS_NAME = "weather_widget";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates memory at once and disk in the background, so a later get in the same
        // process sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key that was saved with another type throws ClassCastException, so
     * temperature_unit must be saved as a long.
     */
    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
