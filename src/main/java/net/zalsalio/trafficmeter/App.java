/*
 * Application subclass that, on creation, builds process-wide objects held in public static
 * fields: system services, the widget component, preferences, loaded settings, the traffic
 * database and an EventSystem whose queued deliveries are posted to a main-thread Handler. Other
 * code reaches them statically, so they are null until onCreate has run.
 */
package net.zalsalio.trafficmeter;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.event.system.EventSystem;
import com.event.system.UIHandler;

import java.io.File;
import java.util.TimeZone;

import net.zalsalio.trafficmeter.classes.Settings;
import net.zalsalio.trafficmeter.database.TrafficDatabase;
import net.zalsalio.trafficmeter.services.BackgroundService;

/**
 * Application class as well as root of app.
 *
 */

@SuppressWarnings("SameParameterValue")
public class App extends Application {
    public static final boolean isFree = true;

    public static final String INTENT_DATA_PLAN_ID = "planId";

    public static Context application;
    public static EventSystem eventSystem;
    public static TrafficDatabase database;
    public static Handler handler;
    public static ComponentName component;
    public static ConnectivityManager connectivityManager;
    public static SharedPreferences preferences;
    public static BackgroundService service;
    /**
     * Captured once at class load; later changes to the default time zone are not picked up.
     */
    public static final TimeZone timezone = TimeZone.getDefault();
    public static NotificationManager notificationManager;
    public static AppWidgetManager widgetManager;
    public static Settings settings;
    public static File externalJson;

    @Override
    public void onCreate() {
        super.onCreate();

        application = this;
        // Created in onCreate, which runs on the main thread, so this Handler posts to the main
        // looper.
        handler = new Handler();
        widgetManager = AppWidgetManager.getInstance(this);
        component = new ComponentName(this, WidgetProvider.class);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Events sent with sendEvent are therefore delivered to listeners on the main thread.
        eventSystem = new EventSystem(new UIHandler() {
            @Override
            public void runOnUi(Runnable r) {
                handler.post(r);
            }
        });
        database = new TrafficDatabase(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        settings = Settings.load();

        // Only a path in the public Downloads directory; nothing is created or opened here.
        externalJson = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "trafficmeter.database.json");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    public static Drawable setTint(int dr, int cl) {
        Drawable drawable = application.getResources().getDrawable(dr);
        int color = application.getResources().getColor(cl);
        // mutate() gives this drawable its own state, so the tint does not spill onto other uses
        // of the same resource.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }
}
