package com.dalteno.dreamtheaterclockwidget;

import com.google.android.gms.ads.AdRequest;

/**
 * Values shared by both activities.
 */
public class Constants {
    /**
     * Set by ActivityMain: true when the screen is at least 1.75 times as tall as it is wide.
     */
    public static boolean screenRatioLong = false;

    /**
     * The request that the banner and the interstitial load.
     */
    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
