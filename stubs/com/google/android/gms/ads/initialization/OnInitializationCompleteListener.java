package com.google.android.gms.ads.initialization;

import com.google.android.gms.ads.MobileAds;

/**
 * Stand-in for AdMob (an ad service is not rebuilt): told when initialising is done.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(MobileAds.InitializationStatus status);
}
