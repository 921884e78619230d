/*
 * Robolectric tests of ActivityMain: its tabs, the Help page, the layout chosen for a tall screen,
 * the preview redraw, the no-widget warning, the storage permission path and setting a wallpaper.
 * Each test starts its own activity through startMain. The static helpers startMain and bitmapOf
 * are also imported by the other test classes. Bitmaps are compared by object identity or by the
 * description of their Robolectric shadow, which records the drawable resources that went into
 * them, so the tests check what was drawn without reading pixels.
 */
package com.dalteno.dreamtheaterclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start, resume and visible, so its fragments have
     * views and the preview has been drawn before any test reads it.
     */
    static ActivityMain startMain() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /**
     * Fails the test with a ClassCastException if the view is not an ImageView or if its drawable
     * is not a BitmapDrawable.
     */
    static Bitmap bitmapOf(View imageView) {
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    @Test
    public void theTabsChangePagesAndHideAnOpenColorPicker() {
        ActivityMain activity = startMain();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        View popup = activity.findViewById(R.id.popupColorPicker);
        assertEquals("Clock", tabs.getTabAt(0).getText());
        assertEquals("Help", tabs.getTabAt(2).getText());

        // The picker is opened by hand so that the tab change has something to hide.
        popup.setVisibility(View.VISIBLE);
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, popup.getVisibility());
        // Index 2 is the Help page, the same tab whose title was checked above.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void theHelpPageTellsHowToPlaceTheWidget() {
        ActivityMain activity = startMain();
        // Searches every fragment for the Help page instead of relying on its position; the return
        // on the first match leaves the throw below for a missing page.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof FragmentHelp) {
                // The help text is expected as the first child of the fragment's root layout.
                TextView text = (TextView) ((ViewGroup) fragment.getView()).getChildAt(0);
                assertTrue(text.getText().toString().startsWith("Place the clock on your home screen"));
                return;
            }
        throw new AssertionError("no Help page");
    }

    @Test
    public void aTallScreenGetsTheLongLayoutWithALargerPreview() {
        // The preview size is read from the layout params of the image's parent; the default
        // qualifiers are expected to leave screenRatioLong false.
        int previewHeight = ((View) startMain().findViewById(R.id.imageViewWidget).getParent()).getLayoutParams().height;
        assertFalse(Constants.screenRatioLong);

        // w360dp-h720dp gives 720 / 360 = 2.0, which is at least the 1.75 ratio, so the activity
        // started next is expected to take the long layout.
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        int longPreviewHeight = ((View) startMain().findViewById(R.id.imageViewWidget).getParent()).getLayoutParams().height;
        assertTrue(Constants.screenRatioLong);
        assertTrue(longPreviewHeight > previewHeight);
    }

    @Test
    public void thePreviewIsRedrawnAfterASettingsChange() {
        ActivityMain activity = startMain();
        Bitmap before = bitmapOf(activity.findViewById(R.id.imageViewWidget));
        // Choosing the color fill is expected to replace texture_01, the default face_fill_texture
        // of 1, with a plain color, so the redrawn bitmap names no texture.
        activity.findViewById(R.id.radioButtonFaceFillColor).performClick();
        Bitmap after = bitmapOf(activity.findViewById(R.id.imageViewWidget));

        // A new bitmap object shows that the preview was redrawn and set again, not changed in
        // place.
        assertNotSame(before, after);
        assertTrue(shadowOf(before).getDescription().contains("drawable/texture_01"));
        assertFalse(shadowOf(after).getDescription().contains("drawable/texture_"));
    }

    @Test
    public void theNoWidgetWarningShowsUntilAWidgetIsPlacedOrItIsClosed() {
        // The controller is kept so that this same activity can be recreated further down.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        View warning = controller.get().findViewById(R.id.buttonNoWidgetWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(View.GONE, warning.getVisibility());
        controller.recreate();
        // Three seconds of main-looper time let posted and delayed work run before the visibility
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, controller.get().findViewById(R.id.buttonNoWidgetWarning).getVisibility());

        // A new activity, unlike a recreated one, shows the warning again, so closing it lasts
        // across recreation but not across a fresh start.
        warning = startMain().findViewById(R.id.buttonNoWidgetWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The widget is placed while the activity is running, and the same view is expected to
        // hide without any further call from the test.
        shadowOf(AppWidgetManager.getInstance(application)).createWidget(ClockWidgetProvider.class, R.layout.widget_clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, warning.getVisibility());
    }

    /**
     * Robolectric's WallpaperManager has no wallpaper to draw: this one draws the bitmap last set.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperDrawable extends ShadowWallpaperManager {
        /**
         * getBitmap(FLAG_SYSTEM) returns the bitmap that setBitmap stored, so wrapping it lets a
         * test match the displayed bitmap by identity.
         */
        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }

    @Test
    @Config(shadows = ShadowWallpaperDrawable.class)
    public void theWallpaperShowsBehindThePreviewOnceReadingItIsAllowed() throws IOException {
        // Set before the activity starts, so the activity can find it when it loads.
        Bitmap current = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        WallpaperManager.getInstance(application).setBitmap(current);
        ActivityMain activity = startMain();
        ImageView wallpaper = activity.findViewById(R.id.imageViewWallpaper);
        // Without READ_EXTERNAL_STORAGE the view stays empty, and the activity requests the
        // permission with code 12345.
        assertNull(wallpaper.getDrawable());
        assertEquals(12345, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant makes later permission checks pass, and the explicit call delivers the answer
        // that the request would get.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(12345, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(current, bitmapOf(wallpaper));
        // A new activity that already holds the permission shows the wallpaper at once.
        assertSame(current, bitmapOf(startMain().findViewById(R.id.imageViewWallpaper)));
    }

    @Test
    public void aRationaleIsExplainedInAToastBeforeAskingAgain() {
        // With a rationale due, the explanation is expected in a toast, and the permission is
        // still requested afterwards.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ActivityMain activity = startMain();
        assertEquals(application.getString(R.string.permission_storage_explanation), ShadowToast.getTextOfLatestToast());
        assertEquals(12345, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aWallpaperTapSetsAScreenSizedSystemWallpaper() throws InterruptedException {
        ActivityMain activity = startMain();
        ((ViewGroup) activity.findViewById(R.id.containerWallpapers)).getChildAt(1).performClick();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(application);
        Bitmap set = null;
        // setWallpaper runs on a thread that FragmentWallpaper starts, so the test polls up to 500
        // rounds of 10 ms, about five seconds. Each round sleeps for that thread and idles the
        // main looper for the view work it posts back, until a system bitmap appears.
        for (int i = 0; i < 500 && set == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            set = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        }

        DisplayMetrics screen = application.getResources().getDisplayMetrics();
        // The wallpaper is expected to be scaled to the full screen size in pixels.
        assertEquals(screen.widthPixels, set.getWidth());
        assertEquals(screen.heightPixels, set.getHeight());
        // Child 1 is the second entry of WALLPAPERS, wallpaper_02.
        assertTrue(shadowOf(set).getDescription().contains("drawable/wallpaper_02"));
        assertSame(set, bitmapOf(activity.findViewById(R.id.imageViewWallpaper)));
    }
}
