/*
 * Fetches the weather set as JSON from the weather_url setting, or from the app's string resource
 * when no URL is saved, and parses it into a WeatherSetModel. The raw JSON is saved in PrefsStore
 * so that getWeatherSet can rebuild the last good set without a network call. Both paths use the
 * one parse method, so saved text and a fresh response must have the same shape. Each getInstance
 * call makes a new, cheap instance that holds only the application context.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.DebugLog;
import com.brinedor.weather.widget.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 从天气服务器获取天气并缓存
 */
public class WeatherDataManager {

    private static final String KEY_WEATHER_SET = "weather_set";

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static WeatherDataManager getInstance(Context context) {
        // Keeps the application context instead of the caller's, so an instance never holds a
        // Service or Activity alive.
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * @return the saved weather set, or null if none is saved
     */
    public WeatherSetModel getWeatherSet() {
        String json = PrefsStore.getString(context, KEY_WEATHER_SET, null);
        try {
            // A missing key gives null, and a saved string that no longer parses also gives null
            // instead of an exception.
            return json == null ? null : parse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Fetches the weather set from the weather_url setting and saves it.
     *
     * @return the new set, or null on failure, which keeps the saved one
     */
    public WeatherSetModel fetchWeatherSet() {
        String url = PrefsStore.getString(context, "weather_url", context.getString(R.string.weather_url));
        try {
            // This is a blocking network call, so it must run off the main thread, as
            // WeatherClientService.requestWeather does.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Parsing runs before saving, so a malformed response throws into the catch and
                // the previously saved JSON stays in place.
                WeatherSetModel weatherSetModel = parse(json);
                PrefsStore.putString(context, KEY_WEATHER_SET, json);
                return weatherSetModel;
            } finally {
                // Runs even when reading or parsing throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            DebugLog.log("获取天气失败: " + e);
            return null;
        }
    }

    /**
     * Any missing key or wrong type throws JSONException. An empty daily array gives an empty
     * list.
     */
    private static WeatherSetModel parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        WeatherModel weatherModel = new WeatherModel(object.getString("city"), object.getString("weatherDesc"),
                object.getInt("weatherIconID"), object.getDouble("currentTemp"));
        JSONArray daily = object.getJSONArray("daily");
        List<WeatherDailyModel.WeatherDailyInfo> weathers = new ArrayList<>();
        for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.getJSONObject(i);
            weathers.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("tempMax"),
                    day.getDouble("tempMin"), day.getInt("weatherIconID")));
        }
        return new WeatherSetModel(weatherModel, new WeatherDailyModel(weathers));
    }
}
