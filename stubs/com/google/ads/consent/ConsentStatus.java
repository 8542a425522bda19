/*
 * Stand-in for the consent SDK of the ad service (not served by any registry): only what the app
 * calls.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
