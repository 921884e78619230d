/*
 * Robolectric tests of the widget clock. They cover ClockWidgetProvider setting and cancelling the
 * repeating alarm, ClockWidgetStarter's first tick, ClockWidgetReceiver drawing the face into
 * placed widgets, and the three tap actions. The tests use the same preference file as the app
 * code and check the update_now flag, which the starter sets and the receiver clears after each
 * drawing.
 */
package com.dalteno.dreamtheaterclockwidget;

import static com.dalteno.dreamtheaterclockwidget.ActivityMainTest.bitmapOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file name as the app code, so tests and code share one store; mode 0 is
     * MODE_PRIVATE.
     */
    private final SharedPreferences pref = application.getSharedPreferences("dreamtheaterclockwidget_v1.2", 0);
    private final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
    private final ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));

    @Test
    public void aPlacedWidgetIsScheduledDrawnEachMinuteAndStoppedWhenRemoved() {
        int widget = shadowOf(appWidgetManager).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        ClockWidgetProvider provider = new ClockWidgetProvider();
        // The enabled broadcast goes through onReceive, as the system would deliver it.
        provider.onReceive(application, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 5000 ms is the interval that ClockWidgetStarter passes to setRepeating.
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals(ClockWidgetReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The starter's immediate broadcast is delivered when the looper idles. Because update_now
        // is set, the receiver draws even if the static drawnMinute already holds this minute from
        // an earlier test.
        shadowOf(Looper.getMainLooper()).idle();
        View face = shadowOf(appWidgetManager).getViewFor(widget);
        Bitmap drawn = bitmapOf(face);
        // hands_01 comes from the default hands setting of 1.
        assertTrue(shadowOf(drawn).getDescription().contains("drawable/hands_01"));
        assertFalse(pref.getBoolean("update_now", true));

        // A tick within the same minute, with nothing changed, draws nothing.
        new ClockWidgetReceiver().onReceive(application, new Intent());
        // drawnMinute now holds this minute and update_now is false, so onReceive returns early
        // and the view keeps the same bitmap object.
        assertSame(drawn, bitmapOf(face));

        // Disabling is expected to cancel the alarm that the starter set and to leave update_now
        // set.
        provider.onReceive(application, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(pref.getBoolean("update_now", false));
    }

    @Test
    public void eachTapActionGivesItsTap() {
        View face = shadowOf(appWidgetManager).getViewFor(shadowOf(appWidgetManager).createWidget(ClockWidgetProvider.class, R.layout.widget_clock));
        Intent[] taps = new Intent[3];
        // The loop runs 2, 1, 0, so the final update has to clear the taps set before it; a
        // leftover alarms tap would make taps[0] non-null.
        for (int tapAction = 2; tapAction >= 0; tapAction--) {
            // update_now forces each onReceive to redraw and set the tap again within the same
            // minute.
            pref.edit().putInt("tap_action", tapAction).putBoolean("update_now", true).apply();
            new ClockWidgetReceiver().onReceive(application, new Intent());
            face.performClick();
            // Returns and removes the activity the click started, or null when the tap does
            // nothing.
            taps[tapAction] = shadowOf(application).getNextStartedActivity();
        }
        assertNull(taps[0]);
        // Action 1 uses the package's launch intent, which is expected to name ActivityStartUp.
        assertEquals(ActivityStartUp.class.getName(), taps[1].getComponent().getClassName());
        assertTrue(taps[1].hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, taps[2].getAction());
    }

    @Test
    public void withNoWidgetPlacedATickDrawsNothing() {
        // With no widget placed, the alarm is still set, but the receiver returns before drawing,
        // so update_now stays true.
        new ClockWidgetStarter(application).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.getNextScheduledAlarm());
        assertTrue(pref.getBoolean("update_now", false));
    }
}
