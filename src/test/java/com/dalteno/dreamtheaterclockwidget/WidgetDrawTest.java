/*
 * Renders the widget face from preferences that each test sets, then checks the canvas shadow's
 * bitmap description for the drawables, matrices and text that were drawn. ShadowTextCanvas makes
 * drawText add a line to that description, so every text check depends on it. Each test writes to
 * the same preferences file and then calls draw(), which builds a new WidgetDraw every time, so
 * each draw reads the latest values.
 */
package com.dalteno.dreamtheaterclockwidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetDrawTest.ShadowTextCanvas.class)
public class WidgetDrawTest {
    /**
     * Mode 0 is MODE_PRIVATE. Values written with apply() update the in-memory map at once, so the
     * next draw sees them.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("dreamtheaterclockwidget_v1.2", 0);

    /**
     * Robolectric's canvas keeps drawn text to itself: this one adds it to the bitmap's description.
     */
    @Implements(Canvas.class)
    public static class ShadowTextCanvas extends ShadowLegacyCanvas {
        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Each call appends "\nText <text> size <size>". It adds " bold" only when the
            // typeface is the DEFAULT_BOLD instance itself, because this is a reference
            // comparison.
            appendDescription("\nText " + text + " size " + paint.getTextSize() + (paint.getTypeface() == Typeface.DEFAULT_BOLD ? " bold" : ""));
        }
    }

    private String draw() {
        // The description read here belongs to the returned bitmap, and the canvas shadow appends
        // each draw to it.
        return shadowOf(new WidgetDraw(RuntimeEnvironment.getApplication()).DrawWidgetFace()).getDescription();
    }

    @Test
    public void theFaceIsFilledWithTheColorOrTheChosenTexture() {
        pref.edit().putInt("face_fill", 1).putInt("face_fill_texture", 7).apply();
        // 56 + 288 + 56 = 400, so the texture is centred on the same (200,200) point the hands
        // rotate about.
        assertTrue(draw().contains("drawable/texture_07 at (56.0,56.0) with height=288.0 and width=288.0"));
        pref.edit().putInt("face_fill", 0).apply();
        assertFalse(draw().contains("drawable/texture_"));
    }

    @Test
    public void theDateShowsInItsFormatSizeAndWeightOnlyWhenOn() {
        // The expected date uses the same pattern and default locale as the drawing, so the check
        // holds in any locale.
        String today = new SimpleDateFormat("d MMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
        pref.edit().putInt("date_format", 1).putInt("date_font_size", 0).putBoolean("date_font_weight_bold", false).apply();
        // Font size 0 gives 16.0. The trailing \n proves that no " bold" suffix follows.
        assertTrue(draw().contains("Text " + today + " size 16.0\n"));
        pref.edit().putInt("date_font_size", 8).putBoolean("date_font_weight_bold", true).apply();
        assertTrue(draw().contains("Text " + today + " size 48.0 bold"));
        pref.edit().putBoolean("date_show", false).apply();
        // Turning date_show off must remove every text draw, not only the bold one.
        assertFalse(draw().contains("Text "));
    }

    @Test
    public void theHandsPointAtTheCurrentTime() {
        pref.edit().putInt("hands", 3).apply();
        Calendar now = Calendar.getInstance();
        String face = draw();
        // If the minute changed between reading the clock and drawing, the test redraws with a
        // fresh time so the expected angles match the drawn ones.
        if (Calendar.getInstance().get(Calendar.MINUTE) != now.get(Calendar.MINUTE)) {
            now = Calendar.getInstance();
            face = draw();
        }
        int minute = now.get(Calendar.MINUTE);
        // The hour hand turns 30 degrees per hour plus the minute fraction. For example, at 3:30
        // the angle is (3 + 0.5) * 30 = 105.0. Calendar.HOUR runs from 0 to 11.
        assertTrue(face.contains("drawable/hands_03 with PorterDuffColorFilter transformed by Matrix[pre=[], set={scale=0.61875004 0.61875004}, post=[translate 195.05 120.799995, rotate "
                + (now.get(Calendar.HOUR) + minute / 60f) * 30 + " 200.0 200.0]]"));
        // The same drawable, scaled larger, is the minute hand at 6 degrees per minute. For
        // example, 30 minutes gives 180.0.
        assertTrue(face.contains("drawable/hands_03 with PorterDuffColorFilter transformed by Matrix[pre=[], set={scale=0.95625 0.95625}, post=[translate 192.35 77.6, rotate "
                + minute * 6f + " 200.0 200.0]]"));
    }

    @Test
    public void storedValuesOutsideTheirRangesAreClamped() {
        // Out-of-range values are clamped: texture 99 draws texture_15, hands 0 draws hands_01,
        // format -3 gives the "EEE d" pattern, and size 50 gives 48.0, the same as size 8.
        pref.edit().putInt("face_fill_texture", 99).putInt("hands", 0).putInt("date_format", -3).putInt("date_font_size", 50).apply();
        String face = draw();
        assertTrue(face.contains("drawable/texture_15"));
        assertTrue(face.contains("drawable/hands_01"));
        String today = new SimpleDateFormat("EEE d", Locale.getDefault()).format(Calendar.getInstance().getTime());
        assertTrue(face.contains("Text " + today + " size 48.0"));
    }
}
