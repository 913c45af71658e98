// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not rebuilt here.
// Every load succeeds a moment later, and showing an ad only logs its ad unit.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        Log.i(TAG, "load " + adUnitId);
        // This never calls onAdFailedToLoad, which the library calls when no ad loads.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        Log.i(TAG, "show " + adUnitId);
    }
}
