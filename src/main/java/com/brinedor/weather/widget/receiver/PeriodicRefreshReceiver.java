/*
 * Schedules and handles the widget's periodic weather refresh. startPeriodicRefresh requests data
 * from WeatherClientService at once, then arms an inexact repeating alarm whose PendingIntent
 * starts that service with ACTION_PERIODIC_ALARM every 30 minutes. cancelPeriodicRefresh removes
 * that alarm. onReceive forwards the same action to the service as a data request, but only while
 * both ServiceSwitch and AppState allow it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ServiceSwitch;
import com.brinedor.weather.widget.util.AppState;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 *
 * 运用广播接收定时请求
 */

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long MICROS_PER_SECOND = 1000L * 1000L;
    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    /**
     * 3,600,000 ms; half of it, 1,800,000 ms, is both the first delay and the interval of the
     * refresh alarm.
     */
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    public static final String ACTION_PERIODIC_ALARM = "com.weather.widget.laser.receiver.action.widget.PERIODIC_ALARM";


    public PeriodicRefreshReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Two gates, checked in order: the service switch, then the refresh setting.
        // startPeriodicRefresh checks only the first.
        if (!ServiceSwitch.isEnabled()) {
            return;
        }

        if (!AppState.isRefreshEnabled(context)) {
            return;
        }

        if (intent != null) {
            final String action = intent.getAction();
            if(action!=null) {
                switch (action) {
                    case ACTION_PERIODIC_ALARM: {
                        WeatherClientService.start(context, "com.weather.widget.laserservice.REQUEST_WEATHER_DAT");
                    }
                    break;
                }
            }
        }
    }


    /**
     * 定时刷新
     * @param context
     */
    public static void startPeriodicRefresh(Context context) {
        if (!ServiceSwitch.isEnabled()) {
            return;
        }
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        WeatherClientService.start(context, "com.weather.widget.laserservice.REQUEST_WEATHER_DAT");

        // Alarms are matched by component and action, so this Intent must stay identical to the
        // one in cancelPeriodicRefresh for the alarm to remain cancellable.
        Intent intent = new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM);
        PendingIntent alarmIntent = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling first leaves a single alarm, so each call restarts the 30-minute countdown
        // from now.
        am.cancel(alarmIntent);  //cancle 之后.set

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // Because the alarm is inexact, the system may shift deliveries to batch them with other
        // alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MILLIS_PER_HOUR / 2, MILLIS_PER_HOUR / 2, alarmIntent);  //started after 30 minutes


    }


    public static void cancelPeriodicRefresh(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM);
        // FLAG_CANCEL_CURRENT drops any existing PendingIntent for this Intent and builds a new
        // one. AlarmManager.cancel still removes the alarm because it matches by
        // Intent.filterEquals.
        PendingIntent alarmIntent = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(alarmIntent);
    }


}
