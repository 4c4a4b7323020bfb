/*
 * Constant flag, so isEnabled returns true on every call.
 */
package com.brinedor.weather.widget;

/**
 * 天气服务总开关，开启
 */
public class ServiceSwitch {

    private static final boolean ENABLED = true;

    public static boolean isEnabled() {
        return ENABLED;
    }
}
