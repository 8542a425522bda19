/*
 * Consent-form callbacks that keep AndromoApplication's personalizedAds flag in line with the
 * user's choice. Once loading finishes, the form's dialog is shown full screen over a transparent
 * background, but only if the form reports LOADED and the user is not tagged as under the age of
 * consent. Otherwise, or if the dialog fails to show, the form's own listener gets the error
 * callback. Closing the form sets the flag only for a PERSONALIZED status, and any error clears
 * it.
 */
package com.music.mankirtaulakhsongs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class AndromoConsentFormListener extends ConsentFormListener {
    final AndromoApplication application;

    AndromoConsentFormListener(AndromoApplication application) {
        this.application = application;
    }

    @Override
    public final void onConsentFormLoaded() {
        // Show the loaded form full screen, otherwise report the failure to its listener
        ConsentForm form = this.application.consentForm;
        if (form.loadState == ConsentForm.LoadState.LOADED
                && !ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            form.dialog.setOnShowListener(new ConsentForm$3(form));
            form.dialog.show();
            if (!form.dialog.isShowing()) {
                form.listener.onConsentFormError();
            }
        } else {
            form.listener.onConsentFormError();
        }
    }

    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus) {
        // NON_PERSONALIZED and UNKNOWN both give false.
        this.application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    @Override
    public final void onConsentFormError() {
        this.application.personalizedAds = false;
    }
}
