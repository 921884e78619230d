package com.dalteno.dreamtheaterclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the widget's clock: a repeating alarm that ticks ClockWidgetReceiver, and a first tick at
 * once, so that a new widget does not wait for the alarm.
 */
public class ClockWidgetStarter {
    private final Context context;

    public ClockWidgetStarter(Context context) { this.context = context; }

    public void run() {
        // SAME REQUEST CODE AND INTENT AS ClockWidgetProvider.onDisabled CANCELS
        int pendingIntentRequestCode = 123123;

        Intent intent = new Intent(context, ClockWidgetReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,pendingIntentRequestCode,intent,0);

        // Polls every five seconds, as the preview in ActivityMain does; the receiver redraws only
        // when the minute changed. Setting it again replaces the alarm that is already set.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 5000, 5000, pendingIntent);

        context.getSharedPreferences("dreamtheaterclockwidget_v1.2", Context.MODE_PRIVATE).edit().putBoolean("update_now", true).apply();
        context.sendBroadcast(intent);
    }
}
