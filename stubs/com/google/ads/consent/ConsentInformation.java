// Stand-in for the ad consent SDK, which no registry serves. There is no consent server: the
// status is kept in the app's preferences across starts, an update answers with the kept status
// (UNKNOWN at first), and with no server to place the request it counts as in the EEA or unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String KEY = "consent_status";
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY, consentStatus.name()).commit();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY, ConsentStatus.UNKNOWN.name()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
