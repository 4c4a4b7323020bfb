/*
 * Application subclass that exposes itself through a static field and builds the display settings
 * from preferences.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.util.PrefsStore;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
    }

    /**
     * 温度单位设置 temperature_unit: 0-C (default), 1-F
     */
    public WeatherConfig getWeatherConfig() {
        // The setting is stored as a long and narrowed to int. A fresh WeatherConfig on each call
        // picks up changes at once.
        return new WeatherConfig((int) PrefsStore.getLong(this, "temperature_unit", 0L));
    }
}
