/*
 * Robolectric tests of ActivityStartUp, which is expected to show its interstitial ad, then start
 * ActivityMain and finish. The tests idle the main looper so that the ad's callbacks run. They
 * cover an ad that loads while the activity is resumed, one that loads while it is paused, and a
 * recreation while the ad is on top. getNextStartedActivity removes each intent it returns, so a
 * null from a second call shows that there was no second start.
 */
package com.dalteno.dreamtheaterclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.ads.InterstitialAd;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartUpTest {
    @Test
    public void theMainScreenOpensAfterTheAdCloses() {
        ActivityStartUp activity = Robolectric.buildActivity(ActivityStartUp.class).setup().get();
        // Idling runs the ad callbacks that are queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdLoadedWhilePausedIsShownOnTheNextResumeOnce() {
        // The activity is paused before the looper runs, so the ad finishes loading while the
        // activity is not in front.
        ActivityController<ActivityStartUp> controller = Robolectric.buildActivity(ActivityStartUp.class).create().start().resume().pause();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        ActivityStartUp activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.interstitialAd.isLoaded());
        // A loaded ad is held while the activity is paused, so nothing starts yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Resuming is expected to show the held ad and go on to ActivityMain; the null that
        // follows shows this happened only once.
        controller.resume();
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecreationWhileTheAdShowsGoesOnToTheMainScreenOnce() {
        ActivityController<ActivityStartUp> controller = Robolectric.buildActivity(ActivityStartUp.class).create().start().resume();
        ActivityStartUp first = controller.get();
        InterstitialAd shownAd = first.interstitialAd;
        first.alreadyShowing = true; // as onAdLoaded leaves it with the ad on top
        // Recreation replaces the first instance while its ad counts as showing; the new instance
        // is expected to go straight on to ActivityMain.
        controller.pause().stop().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityStartUp second = controller.get();
        assertEquals(ActivityMain.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());

        shownAd.show(); // the ad closes only now, after the first instance is gone
        // When the old ad closes, the finished first instance must not start ActivityMain a second
        // time.
        assertNull(shadowOf(first).getNextStartedActivity());
    }
}
