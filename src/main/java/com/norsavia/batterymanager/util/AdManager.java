/*
 * Keeps one process-wide interstitial ad in a static field. getInstance creates it and starts
 * loading it on first use, and createAd replaces it with a freshly loading ad. showInterstitial
 * shows it only once loading has finished, so getInstance or createAd must run before
 * showInterstitial.
 */
package com.norsavia.batterymanager.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    static InterstitialAd interstitialAd;

    public static InterstitialAd getInstance(Context context) {
        if(null == interstitialAd){
            createAd(context);
        }

        return interstitialAd;
    }

    public static void createAd(Context context) {

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdRequest adRequest = AdRequestBuilder.getInstance().buildRequest();
        interstitialAd.loadAd(adRequest);
    }

    public InterstitialAd getAd(){
        return interstitialAd;
    }

    public static void showInterstitial(){
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }
}
