/*
 * Stand-in for the consent SDK of the ad service: the form's events.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded. */
    public abstract void onConsentFormLoaded();

    /** The form was closed with the user's choice. */
    public abstract void onConsentFormClosed(ConsentStatus consentStatus);

    /** The form failed to load or show. */
    public abstract void onConsentFormError();
}
