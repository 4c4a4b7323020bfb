package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Plays the home screen and the system around the widget: hosts it, runs the services the app
 * starts and delivers broadcasts.
 */
public class WidgetHost {

    public static final String MAIN_APP = "com.brinedor.temperature.weather";

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<WeatherClientService> service;
    private int widgetId;

    public static String sampleJson() throws Exception {
        return Files.readString(Path.of("stubs/weather.json"));
    }

    public void addWidget() {
        // A full update replaces the views, as it replaces the widget service's copy of them.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    public View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Runs the service starts the app has asked for so far in one WeatherClientService, as Android
     * does, then delivers the broadcasts. Starts that these ask for wait for the next call.
     */
    public void runServices() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        shadowOf(app).clearStartedServices();
        for (Intent intent : started) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 10 s for the service's worker to broadcast the weather, then delivers it.
     */
    public boolean awaitWeather() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The broadcast is recorded first, then its delivery is queued on the main looper.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                    if ("com.weather.widget.laser.ACTION_UPDATE_WEATHER".equals(intent.getAction())) {
                        idle();
                        return true;
                    }
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    public void installMainApp() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = MAIN_APP;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = MAIN_APP;
        launcher.activityInfo.name = MAIN_APP + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MAIN_APP), launcher);
    }
}
