/*
 * Stand-in for the consent SDK of the ad service: a plain dialog whose two buttons close the form
 * with PERSONALIZED or NON_PERSONALIZED. No anonymous classes here: ConsentForm$3 is a class of
 * its own.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentForm {
    public enum LoadState { NOT_READY, LOADING, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public final Context context;
    public Dialog dialog;
    public final ConsentFormListener listener;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Builds the form and reports it loaded. */
    public void load() {
        loadState = LoadState.LOADING;
        dialog = new AlertDialog.Builder(context)
                .setMessage("May ads be personalized?")
                .setPositiveButton("Personalized", (d, which) -> close(ConsentStatus.PERSONALIZED))
                .setNegativeButton("Not personalized",
                        (d, which) -> close(ConsentStatus.NON_PERSONALIZED))
                .create();
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    void close(ConsentStatus status) {
        ConsentInformation.getInstance(context).status = status;
        dialog.dismiss();
        listener.onConsentFormClosed(status);
    }
}
