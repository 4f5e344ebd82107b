/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads): play-services-ads 19.x is not served.
 * An interstitial that never loads and never shows: every loadAd ends, after AdView.FAILED_LOAD_DELAY_MS
 * on the main thread, in the listener's onAdFailedToLoad with a network error; isLoaded() is false and
 * show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The listener is read when the failure is delivered, so one set right after loadAd gets it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdView.ERROR_CODE_NETWORK_ERROR);
                }
            }
        }, AdView.FAILED_LOAD_DELAY_MS);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
