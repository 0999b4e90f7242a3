/*
 * Draws every home-screen widget with the connected Roku's display name, or the not-connected
 * text, plus a tap that opens MainActivity. Android calls onUpdate on its own schedule, and
 * updateAll lets the app force the same redraw after the connected device changes.
 */
package com.norlavan.roku.remote.control.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.activity.MainActivity;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;

/**
 * Home-screen widget: shows the connected Roku's name, or "Not connected"; a tap opens the app.
 */
public class RokuAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Device device = PreferenceUtils.getConnectedDevice(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_roku);
        if (device != null) {
            views.setTextViewText(R.id.tvWidgetDevice, device.getDisplayName());
        } else {
            views.setTextViewText(R.id.tvWidgetDevice, context.getString(R.string.not_connected));
        }
        // Uses request code 0 and an immutable intent; FLAG_IMMUTABLE is required from API 31.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Every widget gets the same views.
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /** Redraws every placed widget. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Calls onUpdate directly with the ids of all placed widgets; with none placed, the array
        // is empty and nothing is drawn.
        new RokuAppWidgetProvider().onUpdate(context, manager,
                manager.getAppWidgetIds(new ComponentName(context, RokuAppWidgetProvider.class)));
    }
}
