/*
 * Started service that turns each start action into work. A weather request runs the fetch on a
 * worker thread and broadcasts the result. Alarm, refresh and skin actions are forwarded as
 * broadcasts to the widget receivers. Setting and widget taps open the main app, or its store page
 * when it is absent. The screen receiver is registered in onCreate and unregistered in onDestroy,
 * so it listens only while the service lives. Callers use start with an action and stop to end the
 * service.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppState;

/**
 * 天气服务：请求天气数据，处理小部件的点击，运行时监听屏幕点亮
 */
public class WeatherClientService extends Service {

    /**
     * One receiver per service instance, so the object registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final ScreenListenerReceiver screenListenerReceiver = new ScreenListenerReceiver();

    public static void start(Context context, String action) {
        // Each start delivers its action to onStartCommand. The service itself is created only on
        // the first start.
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        // Ends the service whatever action started it, and onDestroy then unregisters the screen
        // receiver.
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen broadcasts reach only receivers registered in code.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service gets a null intent.
        final String action = intent == null ? null : intent.getAction();
        // A null or unknown action does no work.
        if (action != null) {
            switch (action) {
                case "com.weather.widget.laserservice.REQUEST_WEATHER_DAT":
                    requestWeather();
                    break;
                // The alarm and the widget's buttons are handed on as broadcasts to
                // PeriodicRefreshReceiver and WidgetProvider.
                case PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM:
                case "com.weather.widget.laser.CLICK_REFRESH":
                case "com.weather.widget.laser.CLICK_SKIN":
                    WidgetProvider.sendWidgetBroadcast(this, action);
                    break;
                case "com.weather.widget.laser.CLICK_SETTING":
                    new WidgetProvider().openMainApp(this);
                    break;
                case "com.weather.widget.laser.CLICK_WIDGET":
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    if (AppState.isMainAppInstalled(this)) {
                        new WidgetProvider().openMainApp(this);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brinedor.temperature.weather"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
            }
        }
        // Returning the superclass value keeps the platform's default restart mode, which is why a
        // null intent is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fetches on a worker thread; only a fetched set is broadcast, so a failure leaves the widget as it was.
     */
    private void requestWeather() {
        // Each request gets its own thread, so two quick requests fetch twice and may broadcast
        // twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(WeatherClientService.this).fetchWeatherSet();
                if (weatherSetModel != null) {
                    Intent intent = new Intent("com.weather.widget.laser.ACTION_UPDATE_WEATHER");
                    // WeatherSetModel is Parcelable, which lets it travel as this extra.
                    intent.putExtra("INTENT_KEY_DATA", weatherSetModel);
                    sendBroadcast(intent);
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service, so binding is refused.
        return null;
    }
}
