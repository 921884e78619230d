package com.dalteno.dreamtheaterclockwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class ActivityStartUp extends AppCompatActivity {
    Context context;
    InterstitialAd interstitialAd;
    /**
     * alreadyShowing makes sure the ad is shown at most once, whether onAdLoaded or onResume gets
     * there first.
     */
    boolean alreadyShowing = false;
    /**
     * safeToOpenAd is false while the activity is in the background, so an ad loaded then waits
     * for onResume to be shown.
     */
    boolean safeToOpenAd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);
        context = getApplicationContext();
        if (savedInstanceState != null) {
            // Restored so a rotation does not show the interstitial a second time.
            alreadyShowing = savedInstanceState.getBoolean("already_showing");
            safeToOpenAd = savedInstanceState.getBoolean("save_to_open_ad");
            // The instance before this one showed the ad, and its listener is gone, so go on here.
            if (alreadyShowing) { startMainActivity(); return; }
        }

        MobileAds.initialize(context,"YOUR_ADMOB_APP_ID");

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        interstitialAd.setImmersiveMode(false);
        interstitialAd.loadAd(Constants.getAdRequest());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!alreadyShowing && safeToOpenAd) {
                    alreadyShowing = true;
                    interstitialAd.show();
                }
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load goes straight to the main screen, so the user is never stuck here.
                startMainActivity();
            }
            @Override
            public void onAdOpened() {}
            @Override
            public void onAdClosed() {
                startMainActivity();
            }
        });
    }

    private void startMainActivity() {
        // Drops the reference, so onResume must not run on this instance after this point.
        interstitialAd = null;
        startActivity(new Intent(context, ActivityMain.class));
        finish();
    }

    @Override public void onBackPressed() {
        // Sends the task to the background and blocks any later show before the activity finishes.
        moveTaskToBack(true);
        safeToOpenAd = false;
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
        safeToOpenAd = false;
        super.onUserLeaveHint();
    }

    @Override protected void onPause() {
        safeToOpenAd = false;
        super.onPause();
    }

    @Override protected void onResume() {
        safeToOpenAd = true;
        // SHOW AN AD THAT FINISHED LOADING WHILE THE ACTIVITY WAS IN THE BACKGROUND
        if (!alreadyShowing && interstitialAd.isLoaded()) {
            alreadyShowing = true;
            interstitialAd.show();
        }
        super.onResume();
    }

    @Override protected void onDestroy() {
        // A recreated instance goes on by itself, so this one's ad must not start the main screen too.
        if (interstitialAd != null) interstitialAd.setAdListener(null);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("already_showing", alreadyShowing);
        outState.putBoolean("save_to_open_ad", safeToOpenAd);
        super.onSaveInstanceState(outState);
    }
}
