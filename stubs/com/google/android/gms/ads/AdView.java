/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads): play-services-ads 19.x is not served.
 * A banner view that stays empty: every loadAd ends, after FAILED_LOAD_DELAY_MS on the main thread, in
 * the listener's onAdFailedToLoad with a network error, as on a device that cannot reach the ad server.
 * The delay keeps the app's reload-on-failure listeners from spinning. It may be used in layouts
 * (no custom attributes are read).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    static final long FAILED_LOAD_DELAY_MS = 1000;
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
                    adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            }
        }, FAILED_LOAD_DELAY_MS);
    }
}
