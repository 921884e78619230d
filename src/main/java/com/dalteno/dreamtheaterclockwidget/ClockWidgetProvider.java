/*
 * Runs ClockWidgetStarter when the first widget instance is added. When the last instance is
 * removed, it cancels the alarm that broadcasts to ClockWidgetReceiver and raises update_now.
 * onUpdate is empty, so the framework's periodic updates do nothing here.
 */
package com.dalteno.dreamtheaterclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ClockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        new ClockWidgetStarter(context).run();
    }

    @Override
    public void onDisabled(Context context) {
        // CANCEL THE UPDATE ALARM (SAME REQUEST CODE AND INTENT AS WHEN IT WAS SET)
        int pendingIntentRequestCode = 123123;

        Intent intent = new Intent(context, ClockWidgetReceiver.class);
        // cancel matches PendingIntents by request code and intent target, so these must match the
        // ones used when the alarm was set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,pendingIntentRequestCode,intent,0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(pendingIntent);

        context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE).edit().putBoolean("update_now", true).apply();
    }

    /**
     * Left empty, so redraws come from the alarm path only.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {}
}
