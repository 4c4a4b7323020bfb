/*
 * Static checks of device state: whether the main weather app's package is installed and whether
 * automatic refresh is on.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppState {

    /**
     * 是否已安装天气主app
     */
    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flags 0 asks for no extra package details, since only whether the lookup succeeds
            // matters.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 自动刷新设置，默认开启
     */
    public static boolean isRefreshEnabled(Context context) {
        return PrefsStore.getBoolean(context, "refresh_enabled", true);
    }
}
