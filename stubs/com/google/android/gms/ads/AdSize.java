/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads): play-services-ads 19.x is not served.
 * A banner size in dp; the app only constructs it.
 */
package com.google.android.gms.ads;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
