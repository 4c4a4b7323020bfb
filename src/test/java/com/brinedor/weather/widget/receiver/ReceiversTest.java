/*
 * Checks how the widget reacts when the main app is installed or removed and when the refresh
 * alarm fires. Broadcasts are driven by hand through WidgetHost, and results are read from the
 * hosted views and from the shadow's record of started activities and services. The install tests
 * save the weather set before adding the widget, so the views have content. Started-service
 * records are cleared before the step under test, so only that step's starts are checked.
 */
package com.brinedor.weather.widget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetHost;
import com.brinedor.weather.widget.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final WidgetHost host = new WidgetHost();

    /** Robolectric drops a manifest receiver's data filter, so the package broadcast is handed over as Android would. */
    private void sendPackageBroadcast(String action) {
        Intent intent = new Intent(action, Uri.parse("package:" + WidgetHost.MAIN_APP));
        // Receivers are looked up by action alone and then given the intent that carries the
        // package data URI.
        for (BroadcastReceiver receiver : shadowOf(host.app).getReceiversForIntent(new Intent(action))) {
            receiver.onReceive(host.app, intent);
        }
        // Drains the main looper so that widget updates queued by the receivers are applied before
        // the assertions.
        host.idle();
    }

    private int cornerIcon() {
        // Returns the resource id the corner icon was made from, which tells the logo apart from
        // the settings icon.
        return shadowOf(((ImageView) host.view(R.id.iv_setting)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void installingTheMainAppShowsSettingsLaunchesItAndRefreshes() throws Exception {
        // Saved under the same key WeatherDataManager uses, so the widget draws this set as soon
        // as it is added.
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        host.addWidget();
        assertEquals(R.mipmap.weather_logo, cornerIcon());
        // Drops the start made when the widget was added, so the next recorded start is the one
        // caused by the install.
        shadowOf(host.app).clearStartedServices();

        host.installMainApp();
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);

        assertEquals(R.mipmap.icon_settings, cornerIcon());
        assertEquals("Oslo", host.text(R.id.city));
        // The install also launches the main app, which shows up as the next started activity from
        // its package.
        assertEquals(WidgetHost.MAIN_APP, shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("com.weather.widget.laserservice.REQUEST_WEATHER_DAT", shadowOf(host.app).getNextStartedService().getAction());
        // After the install, the corner button starts the service with CLICK_SETTING.
        host.view(R.id.iv_setting).performClick();
        assertEquals("com.weather.widget.laser.CLICK_SETTING", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void removingTheMainAppBringsTheLogoBack() throws Exception {
        // Installed before the widget is added, so the widget starts out with the settings icon.
        host.installMainApp();
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        host.addWidget();
        assertEquals(R.mipmap.icon_settings, cornerIcon());

        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED);

        assertEquals(R.mipmap.weather_logo, cornerIcon());
        // Cleared so that the click's start is the next one recorded.
        shadowOf(host.app).clearStartedServices();
        // With the main app gone, a tap on the widget body starts the service with CLICK_WIDGET.
        host.view(R.id.relativeLayout).performClick();
        assertEquals("com.weather.widget.laser.CLICK_WIDGET", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void theAlarmRequestsWeatherOnlyWhileRefreshIsOn() throws Exception {
        // Schedules the repeating alarm, whose PendingIntent is fired by hand below.
        PeriodicRefreshReceiver.startPeriodicRefresh(host.app);
        shadowOf(host.app).clearStartedServices();
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);

        // Firing the PendingIntent and then calling runServices carries the alarm through to a new
        // service start with the weather request.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        host.runServices();
        assertEquals("com.weather.widget.laserservice.REQUEST_WEATHER_DAT", shadowOf(host.app).getNextStartedService().getAction());

        // Writes the flag straight into the file PrefsStore reads.
        host.app.getSharedPreferences("weather_widget", Context.MODE_PRIVATE).edit().putBoolean("refresh_enabled", false).apply();
        // This time the alarm action is broadcast directly.
        host.app.sendBroadcast(new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM));
        host.idle();
        // The first assertion consumed the only recorded start, so null here means the second
        // alarm started nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
