/*
 * Robolectric tests of FragmentClock's controls inside ActivityMain: presets, switches, the tap
 * action and the color picker. Each test reads the preference file that WidgetDraw draws from, and
 * checks the preview bitmap by identity or by the drawables named in its description. A change is
 * expected to store its value, set update_now so that the widget redraws on its next tick, and
 * redraw the preview.
 */
package com.dalteno.dreamtheaterclockwidget;

import static com.dalteno.dreamtheaterclockwidget.ActivityMainTest.bitmapOf;
import static com.dalteno.dreamtheaterclockwidget.ActivityMainTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentClockTest {
    /**
     * JUnit creates one instance of the class per test method, so each test gets a new activity.
     */
    private final ActivityMain activity = startMain();
    private final SharedPreferences pref = activity.getSharedPreferences("dreamtheaterclockwidget_v1.2", 0);

    /**
     * Sends one MotionEvent straight to the view at view coordinates, so a gesture is built as a
     * DOWN, any MOVEs and an UP.
     */
    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aPresetStoresItsStyleAndReloadsTheControls() {
        activity.findViewById(R.id.imageViewPreset03).performClick();
        assertEquals(9, pref.getInt("face_fill_texture", 0));
        assertEquals(4, pref.getInt("hands", 0));
        // The bar's progress shows that the controls were reloaded from the preset, not only the
        // preferences written.
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekBarFaceHighlightOpacity)).getProgress());
        // The stored hands value of 4 becomes hands_04 through WidgetDraw's hands_%02d pattern, so
        // the preview was drawn with the preset.
        assertTrue(shadowOf(bitmapOf(activity.findViewById(R.id.imageViewWidget))).getDescription().contains("drawable/hands_04"));
        assertTrue(pref.getBoolean("update_now", false));
    }

    @Test
    public void aSwitchStoresItsStateAndHidesItsContainer() {
        // The click turns off the shadow switch, which defaults to on.
        activity.findViewById(R.id.switchShadow).performClick();
        assertFalse(pref.getBoolean("shadow", true));
        assertEquals(View.GONE, activity.findViewById(R.id.containerShadow).getVisibility());
    }

    @Test
    public void theAlarmTapActionIsStoredAndExplained() {
        activity.findViewById(R.id.radioButtonTapAlarm).performClick();
        // 2 is the tap action that ClockWidgetReceiver turns into the show-alarms intent.
        assertEquals(2, pref.getInt("tap_action", 1));
        assertEquals(activity.getString(R.string.clock_tap_action_alarm_notification), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOnThePatchStoresItsColorUnderTheRowsKeyAndADragStoresNothing() {
        // Opening the picker from the hands row is expected to give it that row's title and the
        // hands_color key.
        activity.findViewById(R.id.textViewHandsColor).performClick();
        View popup = activity.findViewById(R.id.popupColorPicker);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(activity.getString(R.string.clock_hands_color_picker), ((TextView) activity.findViewById(R.id.textViewColorPickerTitle)).getText());
        // Lets work posted to the main looper run before the patch is touched.
        shadowOf(Looper.getMainLooper()).idle();

        ImageView patch = activity.findViewById(R.id.imageViewColorPicker);
        touch(patch, MotionEvent.ACTION_DOWN, 1, 1);
        // Moving 59 px between DOWN and UP counts as a drag, so nothing may be stored.
        touch(patch, MotionEvent.ACTION_MOVE, 60, 1);
        touch(patch, MotionEvent.ACTION_UP, 60, 1);
        assertFalse(pref.contains("hands_color"));

        // update_now is cleared first, so the assert below shows that the tap set it again.
        pref.edit().putBoolean("update_now", false).apply();
        Bitmap preview = bitmapOf(activity.findViewById(R.id.imageViewWidget));
        touch(patch, MotionEvent.ACTION_DOWN, 1, 1);
        touch(patch, MotionEvent.ACTION_UP, 1, 1);
        // The expected color is the patch bitmap's top-left pixel, near the touch point.
        int picked = bitmapOf(patch).getPixel(0, 0);
        assertEquals(picked, pref.getInt("hands_color", 0));
        assertTrue(pref.getBoolean("update_now", false));
        assertNotSame(preview, bitmapOf(activity.findViewById(R.id.imageViewWidget)));

        // The swatches are refreshed, each with its own color.
        TextView hands = activity.findViewById(R.id.textViewHandsColor);
        TextView faceShadow = activity.findViewById(R.id.textViewFaceShadowColor);
        // Index 2 is the right-hand compound drawable. Each swatch is tinted with MULTIPLY by its
        // own row's color, and the face shadow row keeps its default black.
        assertEquals(new PorterDuffColorFilter(picked, PorterDuff.Mode.MULTIPLY), hands.getCompoundDrawables()[2].getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), faceShadow.getCompoundDrawables()[2].getColorFilter());

        // Closing hides the picker.
        activity.findViewById(R.id.imageViewColorPickerCloseButton).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }
}
