/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads): play-services-ads 19.x is not served.
 * Ad callbacks the app overrides; every one does nothing unless overridden. With this stand-in only
 * onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
