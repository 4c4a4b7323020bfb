/*
 * Holds the daily forecast list and, for each day, its time, high, low and icon id, with
 * Fahrenheit values computed on request. The model is Serializable so WeatherSetModel can write it
 * into a Parcel. For that, the nested class and the list passed in must be serializable too.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 每日天气预报，第一项为当天
 */
public class WeatherDailyModel implements Serializable {

    /**
     * Stored as given, without a copy. WeatherDataManager.parse passes an ArrayList, which is
     * empty when the JSON daily array is empty.
     */
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * @param dt epoch seconds
         */
        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Converts with double arithmetic: a high of 10 gives 10*9/5+32 = 50.
         */
        public double getTempMaxFah() {
            return tempMax * 9 / 5 + 32;
        }

        /**
         * A low of -5 gives -9+32 = 23, which matches the 50°/23° that the Fahrenheit test
         * expects.
         */
        public double getTempMinFah() {
            return tempMin * 9 / 5 + 32;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
