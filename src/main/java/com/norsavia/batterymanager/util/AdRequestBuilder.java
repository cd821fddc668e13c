/*
 * Builds AdMob ad requests from a lazily created singleton; double-checked locking on a volatile
 * field makes concurrent first calls share one instance. Every request caps the content rating at
 * G through AdMob network extras. Once setNonPersonalizedAds(true) has been called, requests also
 * carry npa=1, which asks for non-personalized ads.
 */
package com.norsavia.batterymanager.util;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdRequestBuilder {
    private boolean mNonPersonalizedAds = false;
    private static volatile AdRequestBuilder instance;

    private AdRequestBuilder() {
    }

    public static AdRequestBuilder getInstance() {
        if (instance == null) {
            synchronized (AdRequestBuilder.class) {
                if (instance == null) {
                    instance = new AdRequestBuilder();
                }
            }
        }
        return instance;
    }

    public void setNonPersonalizedAds(boolean nonPersonalizedAds) {
        mNonPersonalizedAds = nonPersonalizedAds;
    }

    public AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        if (mNonPersonalizedAds) {
            extras.putString("npa", "1");
        }

        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }
}
