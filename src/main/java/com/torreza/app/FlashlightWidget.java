/*
 * Home-screen widget provider that logs its lifecycle callbacks and, on each update, gives the
 * widget a button that opens FlashlightActivity. The launch intent carries the extra
 * launchedWidget set to true and the action LAUNCH.
 */
package com.torreza.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class FlashlightWidget extends AppWidgetProvider {

    final String logTag = "Flashlight_widget_logs";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));
        // One RemoteViews is built and applied to every widget id in the update.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        Intent mainIntent = new Intent(context, FlashlightActivity.class);
        // The extra and the action mark the launch as coming from the widget.
        mainIntent.putExtra("launchedWidget", true);
        mainIntent.setAction("LAUNCH");
        widgetView.setOnClickPendingIntent(R.id.widget_launch_button, PendingIntent.getActivity(context, 0, mainIntent, 0));
        // Pushes the same view to all ids passed to this update.
        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
    }
}
