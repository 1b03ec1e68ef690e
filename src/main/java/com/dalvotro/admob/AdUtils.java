/*
 * Builds an InterstitialAdManager for the given activity through one static factory call.
 */
package com.dalvotro.admob;

import android.app.Activity;

public class AdUtils {
	public static InterstitialAdManager makeInterstitialAd(Activity activity, String addUnitId)
	{
		return new InterstitialAdManager(activity, addUnitId);
	}
}
