package com.google.android.gms.ads;

/**
 * Stand-in for AdMob (an ad service is not rebuilt): why an ad did not load.
 */
public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
