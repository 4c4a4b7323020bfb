/*
 * Drives WidgetProvider through a WidgetHost. Each test adds the widget, sends weather or taps
 * views, runs the service starts and broadcasts that follow, and then reads the hosted views,
 * alarms and started services. weatherSet builds a fixed seven-day set whose expected strings can
 * be worked out by hand. sendWeather broadcasts a set and idles the main looper, so the update
 * reaches the views before any assertion.
 */
package com.brinedor.weather.widget.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetHost;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    /**
     * Robolectric gives each test a fresh application, so preferences, alarms and widgets do not
     * carry over between tests.
     */
    private final WidgetHost host = new WidgetHost();

    /** Oslo, hazy, 21.9 °C, and seven days from 10..16 °C max. */
    private static WeatherSetModel weatherSet() {
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Day i has a high of 10+i, a low of i-5 and icon id 2i, so day 1 is 11/-4 with icon 2
            // and day 0 is 10/-5.
            days.add(new WeatherDailyModel.WeatherDailyInfo(1765843200L + i * 86400L, 10 + i, i - 5, 2 * i));
        }
        // Icon id 10 maps to the hazy image, as the iconForEachIdGroup table shows.
        return new WeatherSetModel(new WeatherModel("Oslo", "Hazy", 10, 21.9), new WeatherDailyModel(days));
    }

    private void sendWeather(WeatherSetModel weatherSetModel) {
        host.app.sendBroadcast(new Intent("com.weather.widget.laser.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", weatherSetModel));
        // Delivers the queued broadcast so that the widget has redrawn before the caller asserts.
        host.idle();
    }

    private int iconOf(int viewId) {
        // Returns the resource id the image was created from, so icons are compared by resource.
        return shadowOf(((ImageView) host.view(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addingTheWidgetSetsTheAlarmRequestsWeatherAndDrawsTheSavedSet() throws Exception {
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        host.addWidget();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Thirty minutes is 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        // Adding the widget also asks the service for fresh weather.
        assertEquals("com.weather.widget.laserservice.REQUEST_WEATHER_DAT", shadowOf(host.app).getNextStartedService().getAction());
        // Oslo comes from the saved sample, since no fetch has run yet.
        assertEquals("Oslo", host.text(R.id.city));
    }

    @Test
    public void drawsTheWeatherBroadcastInCelsius() {
        host.addWidget();
        sendWeather(weatherSet());

        // Real weather hides the loading view and shows the weather layout.
        assertEquals(View.GONE, host.view(R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.relativeLayout).getVisibility());
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals("Hazy", host.text(R.id.weather_des));
        assertEquals(R.mipmap.hazy, iconOf(R.id.icon_weather));
        // The temperature is drawn as an image, not text, so only its presence is checked.
        assertNotNull(((ImageView) host.view(R.id.temp)).getDrawable());
        // Taken from day 0: a high of 10 and a low of -5.
        assertEquals("10°/-5°", host.text(R.id.max_min));
        // Day 0 is the header; of seven days, days 1-4 become rows.
        LinearLayout rows = (LinearLayout) host.view(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        View row = rows.getChildAt(0);
        // The expected weekday comes from the same formatter and default locale, so the test does
        // not fix a language.
        assertEquals(DateFormatter.formatWeekday(1765843200L + 86400L), ((TextView) row.findViewById(R.id.item_week)).getText().toString());
        // Row 0 is day 1: 10+1 over 1-5.
        assertEquals("11°/-4°", ((TextView) row.findViewById(R.id.item_temp)).getText().toString());
        // Day 1 has icon id 2, which maps to fewclouds.
        assertEquals(R.mipmap.fewclouds, shadowOf(((ImageView) row.findViewById(R.id.item_weather)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fahrenheitSettingShowsFahrenheit() {
        // Set before the widget is added. App reads it as a long, so putLong is required.
        PrefsStore.putLong(host.app, "temperature_unit", 1);
        host.addWidget();
        sendWeather(weatherSet());

        // Day 0 converted: 10 gives 50 and -5 gives 23.
        assertEquals("50°/23°", host.text(R.id.max_min));
    }

    @Test
    public void aSetWithoutWeatherModelLeavesLoading() {
        host.addWidget();
        // Keeps the daily forecast but leaves the current weather null.
        sendWeather(new WeatherSetModel(null, weatherSet().getDailyModel()));

        // Without current weather the loading view stays up and the weather layout stays hidden.
        assertEquals(View.VISIBLE, host.view(R.id.loading_error).getVisibility());
        assertEquals(View.GONE, host.view(R.id.relativeLayout).getVisibility());
    }

    @Test
    public void iconForEachIdGroup() {
        // Entry n is the image expected for icon id n, covering ids 0 to 20.
        int[] expected = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain, R.mipmap.clear};
        WidgetProvider provider = new WidgetProvider();
        for (int id = 0; id < expected.length; id++) {
            assertEquals("icon id " + id, expected[id], provider.getWeatherIconRes(id));
        }
        // An id outside the table falls back to the clear image.
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(-1));
    }

    @Test
    public void tapRefreshShowsTheSpinnerRequestsWeatherAndRestoresTheIcon() throws Exception {
        host.addWidget();
        sendWeather(weatherSet());
        // Dropped so that the next recorded start comes from the tap.
        shadowOf(host.app).clearStartedServices();

        // The tap only starts the service with CLICK_REFRESH. runServices then forwards it as a
        // broadcast, and the widget shows the spinner and starts the request.
        host.view(R.id.iv_refresh).performClick();
        host.runServices();

        assertEquals(View.VISIBLE, host.view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.iv_refresh).getVisibility());
        // The weather already drawn stays in place while the refresh is pending.
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals("com.weather.widget.laserservice.REQUEST_WEATHER_DAT", shadowOf(host.app).getNextStartedService().getAction());
        // A real sleep: the following assertions expect the refresh icon back and the spinner gone
        // within 5.5 s, even though no new weather arrives.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, host.view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, host.view(R.id.progress).getVisibility());
        assertEquals("Oslo", host.text(R.id.city));
    }

    @Test
    public void tapSkinDrawsTheSavedBackgroundScaled() throws Exception {
        host.addWidget();
        sendWeather(weatherSet());
        ImageView background = (ImageView) host.view(R.id.widget_background);
        // No skin has been chosen yet, so the background holds no image.
        assertNull(background.getDrawable());

        // A 200 by 100 image saved where the skin setting will point.
        File image = new File(host.app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PrefsStore.putString(host.app, "KEY_LASTEST_WIDGET_BACKGROUND", image.getPath());
        // The tap starts the service with CLICK_SKIN, and runServices forwards it as a broadcast
        // that redraws the background.
        host.view(R.id.iv_skin).performClick();
        host.runServices();

        Bitmap drawn = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The saved 200 by 100 image is drawn at 100 by 50, matching BitmapUtils.scaleBitmap with
        // a scale of 2.
        assertEquals(100, drawn.getWidth());
        assertEquals(50, drawn.getHeight());
        assertEquals("Oslo", host.text(R.id.city));
        // A later weather update must keep the skin rather than clear it.
        sendWeather(weatherSet());
        assertNotNull(((ImageView) host.view(R.id.widget_background)).getDrawable());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        host.addWidget();
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        // AppWidgetProvider.onReceive dispatches ACTION_APPWIDGET_DISABLED to onDisabled, which
        // runs when the last widget is removed.
        new WidgetProvider().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // A non-null result means stopService was called for the weather service.
        assertNotNull(shadowOf(host.app).getNextStoppedService());
    }
}
