/*
 * Stand-in for AdMob (an ad service is not rebuilt): told when initialising is done.
 */
package com.google.android.gms.ads.initialization;

import com.google.android.gms.ads.MobileAds;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(MobileAds.InitializationStatus status);
}
