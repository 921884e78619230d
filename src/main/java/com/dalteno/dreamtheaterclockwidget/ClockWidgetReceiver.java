package com.dalteno.dreamtheaterclockwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

/**
 * Gets the alarm's ticks. It draws the face into every placed widget when the minute changed since
 * its last drawing or update_now is set, and sets the widget's tap from tap_action.
 */
public class ClockWidgetReceiver extends BroadcastReceiver {
    /**
     * The minute (counted from the epoch) of the last drawing in this process; -1 before the first.
     */
    private static long drawnMinute = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class));
        long minute = System.currentTimeMillis() / 60000;
        if (appWidgetIds.length == 0 || (minute == drawnMinute && !pref.getBoolean("update_now", false)))
            return;
        drawnMinute = minute;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.imageViewWidgetFace, new WidgetDraw(context).DrawWidgetFace());

        // 0 does nothing, 1 opens the app as its launcher icon does, 2 shows the alarms. A null
        // intent clears the tap that an earlier update set.
        Intent tapIntent = null;
        int tapAction = pref.getInt("tap_action", 1);
        if (tapAction == 1)
            tapIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        else if (tapAction == 2)
            tapIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.imageViewWidgetFace, tapIntent == null ? null
                : PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
        pref.edit().putBoolean("update_now", false).apply();
    }
}
