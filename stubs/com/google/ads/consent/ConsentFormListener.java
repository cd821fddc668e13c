// Stand-in for the ad consent SDK, which no registry serves: events of a consent form.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    public abstract void onConsentFormError(String errorDescription);
}
