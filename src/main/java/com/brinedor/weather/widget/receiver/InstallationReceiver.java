/*
 * Reacts to install and removal broadcasts for the main weather app's package and relays them to
 * the widget. On install it broadcasts INSTALLED_MAINAPP, opens the main app and restarts the
 * periodic refresh. On removal it broadcasts REMOVE_MAINAPP, which WidgetProvider.onReceive turns
 * into the logo button and the CLICK_WIDGET tap binding.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppState;
import com.brinedor.weather.widget.util.DebugLog;

/**
 * 安装卸载系统信息的广播接收者
 */

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts carry the package as a package: URI, so without a data URI there is
        // nothing to match and the broadcast is ignored.
        if(intent!=null&&intent.getData()!=null) {
            final String action = intent.getAction();
            final String packageName = intent.getData().getSchemeSpecificPart();
            switch(action){
                case "android.intent.action.PACKAGE_ADDED":{
                    if("com.brinedor.temperature.weather".equals(packageName)){
                        DebugLog.log("激活天气主app");
                        WidgetProvider.sendWidgetBroadcast(context,"com.weather.widget.laser.INSTALLED_MAINAPP");

                        // The app is opened only when AppState confirms the install. A null launch
                        // intent or a failed start throws, is caught and ignored, and the refresh
                        // below still runs.
                        if(AppState.isMainAppInstalled(context)) {
                            final PackageManager pm = context.getPackageManager();
                            try {
                                Intent mAppIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                mAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mAppIntent);
                            } catch (Exception e) {
                            }
                            PeriodicRefreshReceiver.startPeriodicRefresh(context);
                        }

                    }
                }
                break;
                // Android also sends this action, followed by PACKAGE_ADDED, when the package is
                // updated. Neither branch checks EXTRA_REPLACING, so an update runs both.
                case "android.intent.action.PACKAGE_REMOVED":{
                    if("com.brinedor.temperature.weather".equals(packageName)){
                        DebugLog.log("移除主天气app");
                        WidgetProvider.sendWidgetBroadcast(context,"com.weather.widget.laser.REMOVE_MAINAPP");
                    }
                }
                break;


            }

        }
    }
}
