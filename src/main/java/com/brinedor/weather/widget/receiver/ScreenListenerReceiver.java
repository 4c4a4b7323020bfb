/*
 * Refreshes weather when the screen turns on, at most once per 10 minutes, storing the last
 * accepted time under the "screen_on" preference key.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppState;
import com.brinedor.weather.widget.util.PrefsStore;

/**
 * 屏幕点亮广播。
 * 屏幕点亮后更新天气
 */

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    private static final long MIN_REFRESH_INTERVAL_MS = 10L * PeriodicRefreshReceiver.MILLIS_PER_MINUTE; // Do not request new update if it's been less than 10 min since last update

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        switch (action) {
            case "android.intent.action.SCREEN_ON":
                refreshOnScreenOn(context);
                break;
            case "android.intent.action.SCREEN_OFF":
                break;
            default:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        long lastCheck = PrefsStore.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();

        // Example: stored 1,000,000 and now 1,300,000 give 300,000 < 600,000, so nothing happens;
        // the first run reads 0 and passes. The time is saved before refreshing, so repeated
        // screen toggles are skipped. If the wall clock moves back, the difference is negative
        // until it again reaches 10 minutes past the stored time.
        if (now - lastCheck >= MIN_REFRESH_INTERVAL_MS) {
            PrefsStore.putLong(context, "screen_on", now);

            if (AppState.isMainAppInstalled(context)) { //已装天气main app

                PeriodicRefreshReceiver.startPeriodicRefresh(context);
            } else {
                // Without the main app, WidgetProvider.onReceive handles CLICK_REFRESH with
                // showRefreshing, which itself calls startPeriodicRefresh.
                WidgetProvider.sendWidgetBroadcast(context,"com.weather.widget.laser.CLICK_REFRESH");
            }

        }
    }

}
