/*
 * Stand-in for Google Mobile Ads' legacy InterstitialAd (not served by the registries here; ad
 * services are not rebuilt). It never loads an ad, so isLoaded() stays false and show() is
 * never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
