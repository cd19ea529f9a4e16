/*
 * Stand-in for AdMob (an ad service is not rebuilt): a native ad with no content.
 */
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
