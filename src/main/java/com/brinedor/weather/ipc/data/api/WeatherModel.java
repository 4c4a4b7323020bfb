/*
 * Holds the current city, description, icon id and temperature. It is Serializable so
 * WeatherSetModel can write it into a Parcel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气，温度以摄氏度保存
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        // Uses the same conversion as the daily getters, so 21.9 becomes 71.42.
        return currentTemp * 9 / 5 + 32;
    }
}
