// Stand-in for the ad consent SDK, which no registry serves: the statuses a user can give.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
