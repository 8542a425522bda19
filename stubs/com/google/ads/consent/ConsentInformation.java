/*
 * Stand-in for the consent SDK of the ad service: the consent kept for this device.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    ConsentStatus status = ConsentStatus.UNKNOWN;
    /** Set when the user is under the age of consent; then no form may be shown. */
    boolean underAgeOfConsent;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** True when the user is tagged under the age of consent. */
    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }
}
