/*
 * Puts a photo button on the home-screen widget and opens the app's main activity when it is
 * tapped. onUpdate binds the button to a broadcast carrying ACTION_WIDGET_FOTO_RECEIVER that
 * targets this same provider. onReceive catches that broadcast and starts the activity with a
 * "widget_photo" flag. Every intent, including standard widget broadcasts, is then passed on to
 * the superclass.
 */
package com.app.lgt.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.LiveGPSTracker;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.lib.logger.Logger;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetFotoButton extends AppWidgetProvider {

    /**
     * Action string that ties the button's broadcast in onUpdate to the match in onReceive, so
     * both must use this same value.
     */
    public static String ACTION_WIDGET_FOTO_RECEIVER = "ActionFotoWidget";
    private static final String Tag = "LGTA_WidgetFotoButton";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_foto_layout);

        Intent active = new Intent(context, WidgetFotoButton.class);
        active.setAction(ACTION_WIDGET_FOTO_RECEIVER);

        // Request code 0 and an unchanged intent give the same PendingIntent for every widget
        // instance; FLAG_IMMUTABLE stops the receiver from altering the intent.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_foto, actionPendingIntent);
        // One RemoteViews is applied to all passed widget ids at once.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (ACTION_WIDGET_FOTO_RECEIVER.equals(action)) {
            // The two branches start the same intent; the only difference is a log line when
            // isServiceRunning reports false.
            if (!ServiceManagerImpl.isServiceRunning(context, "com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService")) {
                Logger.i(Tag, "service no started", true);
                Intent launch = new Intent(context, LiveGPSTracker.class);
                // A broadcast receiver's context is not an activity, so starting an activity from
                // it needs a new task.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.putExtra("event", "");
                launch.putExtra("widget_photo", true);
                context.startActivity(launch);
            } else {
                Intent launch = new Intent(context, LiveGPSTracker.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.putExtra("event", "");
                launch.putExtra("widget_photo", true);
                context.startActivity(launch);
            }
        }
        // Called for every action so the superclass can still dispatch widget update broadcasts to
        // onUpdate.
        super.onReceive(context, intent);
    }

}
