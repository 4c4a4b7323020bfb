/*
 * Robolectric tests that drive the weather widget through a WidgetHost, sometimes against a real
 * HTTP server on the loopback address. serve starts that server and points the weather_url
 * preference at it, and the @After method stops it. The tests cover a fetch that saves and shows
 * the data, a failed fetch that leaves the saved set alone, where the settings corner and the
 * widget body lead, and how a screen-on broadcast is limited.
 */
package com.brinedor.weather.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetHost;
import com.brinedor.weather.widget.util.PrefsStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientServiceTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh host.
     */
    private final WidgetHost host = new WidgetHost();
    /**
     * Stays null in tests that never call serve, which is why stopServer checks it.
     */
    private HttpServer server;

    /** A weather server on this machine that answers with the body; weather_url points at it. */
    private void serve(String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", exchange -> {
            // The length given here is the exact byte count, so the client reads the whole body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        PrefsStore.putString(host.app, "weather_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void requestFetchesSavesAndBroadcastsTheWeather() throws Exception {
        serve(WidgetHost.sampleJson());
        host.addWidget();
        host.runServices();

        assertTrue(host.awaitWeather());
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals(4, ((LinearLayout) host.view(R.id.linearLayout)).getChildCount());
        assertEquals("Oslo", WeatherDataManager.getInstance(host.app).getWeatherSet().getWeatherModel().getCity());
    }

    @Test
    public void aFailedFetchKeepsTheSavedSet() throws Exception {
        // Stores the sample JSON as the saved set before any fetch runs, so the later failures
        // have something to keep.
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        WeatherDataManager manager = WeatherDataManager.getInstance(host.app);

        // This body has no closing brace, so parsing fails and the fetch returns null.
        serve("{\"city\": \"Bergen\"");
        assertNull(manager.fetchWeatherSet());
        // Once the server is stopped, the second fetch fails while connecting instead of while
        // parsing.
        server.stop(0);
        assertNull(manager.fetchWeatherSet());

        WeatherSetModel saved = manager.getWeatherSet();
        assertEquals("Oslo", saved.getWeatherModel().getCity());
        assertEquals(5, saved.getDailyModel().getWeathers().size());
    }

    @Test
    public void cornerTapOpensGooglePlayWithoutTheMainApp() throws Exception {
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        host.addWidget();

        host.view(R.id.iv_setting).performClick();
        host.runServices();

        // The main app is not installed here, so the corner tap falls back to a market URI.
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.brinedor.temperature.weather", opened.getDataString());
    }

    @Test
    public void cornerAndWidgetTapsOpenTheInstalledMainApp() throws Exception {
        host.installMainApp();
        PrefsStore.putString(host.app, "weather_set", WidgetHost.sampleJson());
        host.addWidget();

        host.view(R.id.iv_setting).performClick();
        host.runServices();
        assertEquals(WidgetHost.MAIN_APP, shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());

        // Tapping the widget body must also open the main app, not just the corner icon.
        host.view(R.id.relativeLayout).performClick();
        host.runServices();
        assertEquals(WidgetHost.MAIN_APP, shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void screenOnRefreshesOnceInTenMinutes() {
        host.addWidget();
        host.runServices();

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertEquals(View.VISIBLE, host.view(R.id.progress).getVisibility());
        assertEquals("com.weather.widget.laserservice.REQUEST_WEATHER_DAT", shadowOf(host.app).getNextStartedService().getAction());

        // The clock is not moved forward, so this second screen-on falls inside the same ten
        // minutes and starts no service.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle();
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
