/*
 * Immutable holder for the temperature unit, which App.getWeatherConfig builds anew from the
 * temperature_unit setting on each call.
 */
package com.brinedor.weather.ipc.data;

/**
 * 天气显示设置
 */
public class WeatherConfig {

    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * @return 0-C,1-F
     */
    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
