/*
 * Each test brings the app up under Robolectric, through AppHost or by calling StartupInitializer
 * directly, then checks the static ads flag, the consent form's buttons or the rating prompt
 * dialog. tearDown clears the test purchase so a later test starts unpaid.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import billing.BillingStandIn;
import hotchemi.android.rate.AppRate;

/** The app's start: the ad-free check, the consent form and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @After
    public void tearDown() {
        BillingStandIn.setPurchasedForTest(StartupInitializer.AD_FREE_PRODUCT, false);
    }

    @Test
    public void unpaidStartShowsConsentFormAndChoiceSetsPersonalizedAds() {
        AndromoApplication app = new AppHost().app;
        // With no purchase set, ads are on and the consent form is already showing once the
        // application is up.
        assertTrue(AdsController.adsEnabled);
        AlertDialog form = (AlertDialog) app.consentForm.dialog;
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that work posted by the click runs before the choice is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(app.personalizedAds);
        assertFalse(form.isShowing());
    }

    @Test
    public void adFreePurchaseTurnsAdsOff() {
        BillingStandIn.setPurchasedForTest(StartupInitializer.AD_FREE_PRODUCT, true);
        StartupInitializer.init();
        assertFalse(AdsController.adsEnabled);
    }

    @Test
    public void ratingPromptShowsOnlyOnceInstallDaysHavePassed() throws Exception {
        AppHost host = new AppHost();
        host.startMain();
        assertNull(ratePrompt());
        // A launch two days after the install meets the conditions. AppRate is a process-wide
        // singleton that keeps the context of the first application it saw, so its own prefs are set.
        Field context = AppRate.class.getDeclaredField("context");
        context.setAccessible(true);
        ((Context) context.get(AppRate.with(host.app))).getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2L * 86400000L).commit();
        // This second launch runs the rating check again, now against an install date 2 ×
        // 86,400,000 = 172,800,000 ms before now.
        host.startMain();
        assertEquals(host.app.getString(R.string.rate_popup_text), ratePrompt().getText().toString());
    }

    private static TextView ratePrompt() {
        // Returns the first dialog that is still showing and whose message equals the rating text,
        // or null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null
                    && message.getText().toString().equals(dialog.getContext().getString(R.string.rate_popup_text))) {
                return message;
            }
        }
        return null;
    }
}
