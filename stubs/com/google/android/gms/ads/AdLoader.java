/*
 * Stand-in for AdMob (an ad service is not rebuilt): a non-empty unit id hands a native ad to the
 * listener on the main thread; an empty one loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String unitId;
    private final NativeAd.OnNativeAdLoadedListener listener;

    AdLoader(String unitId, NativeAd.OnNativeAdLoadedListener listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (unitId != null && !unitId.isEmpty() && listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(new NativeAd()));
        }
    }

    public static class Builder {
        private final String unitId;
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String unitId) {
            this.unitId = unitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(unitId, listener);
        }
    }
}
