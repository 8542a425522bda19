/*
 * Stand-in for the consent SDK of the ad service: the form dialog's OnShowListener.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {
    private final ConsentForm form;

    public ConsentForm$3(ConsentForm form) {
        this.form = form;
    }

    /** A shown form stays until one of its buttons closes it. */
    @Override
    public void onShow(DialogInterface dialog) {
        form.dialog.setCancelable(false);
    }
}
