/*
 * Renders the home-screen weather widget and reacts to its broadcasts. Weather arrives either in
 * an ACTION_UPDATE_WEATHER broadcast or from WeatherDataManager's cached set in onUpdate.
 * updateWidget turns it into one RemoteViews pushed to every instance, then re-applies the stored
 * background and click bindings through partial updates. Custom actions switch the corner button
 * and whole-widget tap according to whether the main app is installed, show a five-second refresh
 * spinner, or reload the skin. Lifecycle callbacks start the periodic refresh while instances
 * exist and stop the service and alarm when the last one is removed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppState;
import com.brinedor.weather.widget.util.DebugLog;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.PrefsStore;
import com.brinedor.weather.widget.util.TextColors;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Written by applyWidgetBackground, which reloads it from PrefsStore on every call, so it
     * carries nothing between calls.
     */
    private String backgroundPath;


    /**
     * Sends an implicit broadcast with only the action and no extras. Any exception is printed and
     * swallowed, so callers get no failure signal.
     */
    public static void sendWidgetBroadcast(Context context,String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set by updateWidget once a non-null WeatherModel arrives; while it is false, onUpdate
     * renders the cached weather set. It lives on this receiver instance, not in storage.
     */
    private boolean dataLoaded = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget actions to onUpdate, onEnabled, onDeleted
        // and onDisabled. The switch below handles only the custom actions, and standard ones pass
        // through it untouched.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.laser.ACTION_UPDATE_WEATHER": {
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                // The id -1 is passed, but updateWidget never reads it and updates every instance.
                // A missing extra gives null, which updateWidget drops.
                updateWidget(context, -1, weatherSetModel);
            }
            break;

            case "com.weather.widget.laser.CLICK_REFRESH": {
                DebugLog.log("点击刷新按钮");
                // This case only changes the UI; the data request comes from startPeriodicRefresh
                // inside showRefreshing.
                showRefreshing(context);
            }
            break;

            case "com.weather.widget.laser.CLICK_SKIN": {
                applyWidgetBackground(context);
            }
            break;

            case "com.weather.widget.laser.INSTALLED_MAINAPP": {
                DebugLog.log("激活天气主app");
                // Each call pushes its own partial update: the corner becomes the settings button,
                // then the whole-widget tap is rebound.
                showSettingsButton(context);
                setWidgetClickToMainApp(context);
            }
            break;

            case "com.weather.widget.laser.REMOVE_MAINAPP": {
                DebugLog.log("移除主天气app");
                showLogoButton(context);
                setWidgetClickToPlay(context);
            }
            break;


        }
    }

    /**
     * A null or empty saved path leaves the current background. Otherwise the bitmap is loaded,
     * passed through scaleBitmap with factor 2 and merged into all instances by a partial update,
     * so the weather already shown stays.
     */
    private void applyWidgetBackground(Context context) {

        backgroundPath = PrefsStore.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (backgroundPath != null && !backgroundPath.equals("")) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.weather_widget);

            Bitmap bitmap = BitmapUtils.loadBitmap(backgroundPath);

            bitmap = BitmapUtils.scaleBitmap(bitmap, 2);

            remoteViews.setImageViewBitmap(R.id.widget_background, bitmap);
            ComponentName componentName = new ComponentName(context,
                    WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        }

    }


    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Every update pass triggers an immediate data request and resets the 30-minute alarm.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);

        // Runs only until updateWidget has rendered data. The cached set may be null, in which
        // case nothing is drawn and the widget keeps its current views.
        if (dataLoaded == false) {
            WeatherDataManager manager = WeatherDataManager.getInstance(context);
            WeatherSetModel weatherSetModel = manager.getWeatherSet();//返回值可能为null

            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }

        }
    }


    /**
     * Called when the first instance of this widget is added; starting the refresh here requests
     * data without waiting for the alarm.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DebugLog.log("添加桌面小部件");
        PeriodicRefreshReceiver.startPeriodicRefresh(context);//refresh on enabled
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last instance is removed. The service is stopped and the alarm cancelled
     * before the base class runs, so the alarm no longer fires for a widget that is gone.
     */
    @Override
    public void onDisabled(Context context) {
        DebugLog.log("移除桌面小部件");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);


        super.onDisabled(context);

    }

    /**
     * 显示刷新过程
     *
     * @param context
     */
    private void showRefreshing(final Context context) {
        // The spinner replaces the refresh icon right away. A timer restores the icon after 5 *
        // 1000 = 5000 ms, whether or not new data has arrived.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.startPeriodicRefresh(context);//refresh manually

        final Timer timer = new Timer();
        TimerTask taskRefresh = new TimerTask() {

            @Override
            public void run() {
                // A fresh RemoteViews is built on the timer thread because the outer one has
                // already been pushed; it only flips the two visibilities back.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context,
                        WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
                timer.cancel();
            }
        };
        // Each call creates a new Timer with its own thread, which ends after the task.
        timer.schedule(taskRefresh, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);

        // A partial update, so only the two visibilities change and the weather data and bindings
        // on screen are kept.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);

    }


    /**
     * Renders one weather set into the full layout and pushes it to all instances; appWidgetId is
     * never read. It returns early, drawing nothing, when the set, its WeatherModel or the app's
     * WeatherConfig is null. dataLoaded is set before the config check, so a null config still
     * marks the data as loaded for onUpdate.
     */
    public void updateWidget(Context context,int appWidgetId, WeatherSetModel weatherSetModel) {

        if (weatherSetModel == null) {
            return ;
        }

        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if(weatherModel==null) return;

        dataLoaded = true;

        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();

        if(weatherConfig==null){

            return;
        }
        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);

        //隐藏Loading...
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        // Visibilities are set explicitly because this full update replaces earlier state with the
        // layout's defaults plus these actions.
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        //隐藏end


        //显示当日天气数据 Title

        String city = weatherModel.getCity();
        String currentWeatherDesc = weatherModel.getWeatherDesc();
        remoteViews.setTextViewText(R.id.city, city);
        remoteViews.setTextViewText(R.id.weather_des, currentWeatherDesc);

        // Text size in pixels for the temperature bitmap, taken from a dimension resource so it
        // follows screen density.
        int sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        //显示当前天气情况
        int iconRes = getWeatherIconRes(weatherModel.getWeatherIconID());
        remoteViews.setImageViewResource(R.id.icon_weather, iconRes);


        // 0 selects Celsius; any other value takes the Fahrenheit branch.
        int tempUnit = weatherConfig.getTemperatureUnit(); //0-C,1-F
        final int width = -1;

        if (tempUnit == 0) {
            // The temperature is drawn into a bitmap, with Locale.ENGLISH keeping ASCII digits.
            // The (int) cast truncates toward zero, so 23.8 shows as 23° and -0.6 as 0°.
            Bitmap tempBm = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), TextColors.getDefault(), sp, width);
            remoteViews.setImageViewBitmap(R.id.temp, tempBm);
        } else {
            Bitmap tempBm = BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), TextColors.getDefault(), sp, width);
            remoteViews.setImageViewBitmap(R.id.temp, tempBm);
        }


        // This pushes the corner button and the tap target as separate updates before this
        // method's own update below, which replaces them. Only the skin and refresh taps go onto
        // remoteViews.
        bindClickListeners(context,remoteViews);


        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> firstDailyList = null;
            // At most five days are used: the first fills the header's max/min text and the rest
            // become up to four rows. Example: seven days give subList(0, 5), one header line and
            // four rows.
            if (weatherDailyModel.getWeathers().size() > 5) {
                firstDailyList = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                firstDailyList = weatherDailyModel.getWeathers();
            }

            // Clears any children the container holds in the layout before the day rows are added.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < firstDailyList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDaily = firstDailyList.get(i);

                // The header shows today's max/min in the chosen unit, truncated like the current
                // temperature, e.g. 24.9 and 15.2 in Celsius give "24°/15°".
                if (i == 0) {
                    remoteViews.setTextViewText(R.id.max_min,tempUnit==0?String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDaily.getTempMax(), (int) weatherDaily.getTempMin()):String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDaily.getTempMaxFah(), (int) weatherDaily.getTempMinFah()));

                } else {

                    RemoteViews remoteViewsChild = new RemoteViews(context.getPackageName(),
                            R.layout.item);

                    remoteViewsChild.setTextViewText(R.id.item_temp,tempUnit==0?String.format(Locale.ENGLISH, "%d°/%d°", (int) weatherDaily.getTempMax(), (int) weatherDaily.getTempMin()):String.format(Locale.ENGLISH, "%d°/%d°", (int)weatherDaily.getTempMaxFah(), (int) weatherDaily.getTempMinFah()));

                    // Each row shows the weekday formatted from the day's dt value, alongside the
                    // same max/min text and the day's icon.
                    remoteViewsChild.setTextViewText(R.id.item_week, DateFormatter.formatWeekday(weatherDaily.getDt()));

                    int iconDrawableId = getWeatherIconRes(weatherDaily.getWeatherIconID());
                    remoteViewsChild.setImageViewResource(R.id.item_weather, iconDrawableId);

                    remoteViews.addView(R.id.linearLayout, remoteViewsChild);
                }

            }
        }


        // One full update replaces the views of every instance, with the background, corner button
        // and tap target pushed as separate updates, so those go on again after it.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, remoteViews);
        applyWidgetBackground(context);
        bindClickListeners(context,remoteViews);


    }

    /**
     * 根据天气图标ID返回对应的图片资源
     *
     * @param iconId the icon id
     * @return the int
     */
    public int getWeatherIconRes(int iconId) {
        // Id 0 and any id outside 1 to 19 fall back to clear. Examples: 7 gives brokenclouds, 16
        // tstorms, 19 rain like 11 to 14, and 25 clear.
        int iconDrawableId = R.mipmap.clear;
        switch (iconId) {
            case 1:
                iconDrawableId = R.mipmap.nt_clear;
                break;
            case 2:
                iconDrawableId = R.mipmap.fewclouds;
                break;
            case 3:
                iconDrawableId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconDrawableId = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconDrawableId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
            case 7:
                iconDrawableId = R.mipmap.brokenclouds;
                break;
            case 8:
            case 9:
                iconDrawableId = R.mipmap.fog;
                break;
            case 10:
                iconDrawableId = R.mipmap.hazy;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                iconDrawableId = R.mipmap.rain;
                break;
            case 15:
            case 17:
            case 18:
                iconDrawableId = R.mipmap.snow;
                break;
            case 16:
                iconDrawableId = R.mipmap.tstorms;
                break;
            case 19:
                iconDrawableId = R.mipmap.rain;
                break;
            default:
                break;
        }
        return iconDrawableId;
    }

    /**
     * NEW_TASK is required when starting an activity from a non-Activity context such as a
     * receiver. CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking
     * a new one. A null launch intent throws and is printed like any other failure.
     */
    public void openMainApp(Context context) {

        try {

            final PackageManager pm = context.getPackageManager();
            Intent mAppIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");

            mAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(mAppIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示logo按钮
     * @param context
     */
    public void showLogoButton(Context context) {
        // The corner slot gets the logo, and its tap sends CLICK_WIDGET to WeatherClientService.
        // Request code 0 is shared by all click intents here; they stay distinct PendingIntents
        // only because their actions differ, since matching uses Intent.filterEquals.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
            remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.laser.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }catch (Exception e){
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update to every instance id changes only this button and its tap, leaving the
        // rest of the widget as it is.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 显示设置按钮
     * @param context
     */
    public void showSettingsButton(Context context){
        // This is the settings variant of the corner button; its tap sends CLICK_SETTING to
        // WeatherClientService.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
            remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
            remoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.laser.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT)
            );

        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        DebugLog.log("点击设置按钮");

    }

    /**
     * 设置widget快捷跳入googleplay
     * @param context
     */
    public void setWidgetClickToPlay(Context context){
        DebugLog.log("点击widget跳到googleplay");
        // Rebinds the whole-content tap on relativeLayout to CLICK_WIDGET. If building the
        // PendingIntent fails, the error is printed and the partial update is still sent.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.laser.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }catch (Exception e){
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 点击widget进入主天气
     * @param context
     */
    public void setWidgetClickToMainApp(Context context){
        DebugLog.log("点击widget进入主天气app");
        // Uses the same relativeLayout binding and CLICK_WIDGET action as setWidgetClickToPlay,
        // without the exception guard.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.weather_widget);
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.laser.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT)
        );
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 绑定点击事件
     * @param context
     * @param remoteViews
     */
    private void bindClickListeners(Context context,RemoteViews remoteViews){
        // The corner button and the whole-widget tap are picked from the same install check. Each
        // of these calls pushes its own partial update immediately instead of writing into
        // remoteViews.
        if(!AppState.isMainAppInstalled(context)){  //未装天气主app，点击Logo进入googleplay
            showLogoButton(context);
        }else {
            showSettingsButton(context);
        }
        if(!AppState.isMainAppInstalled(context)){
            setWidgetClickToPlay(context);
        }else {
            setWidgetClickToMainApp(context);
        }

        // The skin and refresh taps are only recorded on remoteViews and reach the screen when the
        // caller pushes it.
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.laser.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin,
                PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.laser.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

}
