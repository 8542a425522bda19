package com.music.mankirtaulakhsongs;

import android.content.Context;

import com.google.ads.consent.ConsentForm;

/**
 * Turns ads on or off. Turning them on first asks for the user's consent through the consent
 * form, whose answer decides whether ads are personalized.
 */
final class AdsController {
    static volatile boolean adsEnabled;

    private AdsController() {
    }

    static void enableAds(Context context) {
        adsEnabled = true;
        AndromoApplication application = (AndromoApplication) context;
        application.consentForm = new ConsentForm(context, new AndromoConsentFormListener(application));
        application.consentForm.load();
    }

    static void disableAds() {
        adsEnabled = false;
    }
}
