package com.google.android.gms.ads.nativead;

/**
 * Stand-in for AdMob (an ad service is not rebuilt): a native ad with no content.
 */
public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
