/*
 * Builds the start-up activity through its full lifecycle and runs the work queued on the main
 * looper. It then builds the main activity from the intent that the start-up screen fired, and
 * prints a few facts about its views.
 */
package com.dalteno.dreamtheaterclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with Robolectric as its host: ActivityStartUp, whose ad
 * stand-in loads and closes, then the activity that it starts. Prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ActivityStartUp startUp = Robolectric.buildActivity(ActivityStartUp.class).setup().get();
        // android.R.id.content is the frame that holds the activity's layout. Its first child is
        // cast to TextView, so a ClassCastException follows if the layout root is any other view.
        ViewGroup content = startUp.findViewById(android.R.id.content);
        System.out.println("Start-up screen: " + ((TextView) content.getChildAt(0)).getText());
        // InterstitialAd.loadAd posts its onAdLoaded callback to the main looper instead of
        // calling it directly. That callback runs only at this step.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns null when nothing was started, and the next line would
        // then throw a NullPointerException.
        Intent next = shadowOf(startUp).getNextStartedActivity();
        System.out.println("Start-up screen finished: " + startUp.isFinishing() + ", it started " + next.getComponent().getShortClassName());

        // Passing the captured intent gives the main activity the component and extras that the
        // start-up screen sent.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        System.out.println("Main screen tabs: " + titles);
        System.out.println("No-widget warning shown: " + (main.findViewById(R.id.buttonNoWidgetWarning).getVisibility() == View.VISIBLE));
        // This cast assumes that the preview drawable is a BitmapDrawable and throws otherwise.
        BitmapDrawable preview = (BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewWidget)).getDrawable();
        System.out.println("Preview: " + preview.getBitmap().getWidth() + " x " + preview.getBitmap().getHeight() + " pixels");
    }
}
