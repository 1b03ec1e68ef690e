/*
 * Wraps an InterstitialAd created for an activity, with an empty listener attached, and shows it
 * only once the ad reports itself loaded; onDestroy does nothing.
 */
package com.dalvotro.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {
	InterstitialAd interstitialAd;

    InterstitialAdManager(Activity activity, String addUnitId) {
    	interstitialAd = new InterstitialAd(activity);
    	
        interstitialAd.setAdListener(new AdListener() {
        });
    }

    public void show() {
        // Until the ad has loaded, show returns without doing anything.
        if (interstitialAd.isLoaded()) {
        	interstitialAd.show();
        }
    }
    
	public void onDestroy() {
	}
}
