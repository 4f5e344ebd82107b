/*
 * Stand-in for Google Mobile Ads (AdMob, com.google.android.gms.ads): play-services-ads 19.x is not served.
 * An ad request with no targeting; it never brings an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
