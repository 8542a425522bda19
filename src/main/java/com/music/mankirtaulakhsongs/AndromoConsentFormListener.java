package com.music.mankirtaulakhsongs;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Handles consent form events: shows the form once it has loaded and records whether ads may be
 * personalized.
 */
final class AndromoConsentFormListener extends ConsentFormListener {
    final AndromoApplication application;

    AndromoConsentFormListener(AndromoApplication application) {
        this.application = application;
    }

    @Override
    public final void a() {
        // Show the loaded form full screen, otherwise report the failure to its listener
        ConsentForm form = this.application.consentForm;
        if (form.loadState == ConsentForm.LoadState.LOADED && !ConsentInformation.a(form.context).b()) {
            form.dialog.getWindow().setLayout(-1, -1);
            form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            form.dialog.setOnShowListener(new ConsentForm$3(form));
            form.dialog.show();
            // show() may not display the dialog, so that case also reports failure to the form's
            // listener.
            if (!form.dialog.isShowing()) {
                form.listener.b();
            }
        } else {
            form.listener.b();
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED turns personalized ads off.
        this.application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    @Override
    public final void b() {
        // On failure, ads stay non-personalized.
        this.application.personalizedAds = false;
    }
}
