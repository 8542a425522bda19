package com.music.mankirtaulakhsongs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

import java.util.Date;

/**
 * Application that counts started activities to report foreground changes, and records install
 * date and launch count for the rating prompt.
 */
public class AndromoApplication extends AirBopApplication {
    private static Context appContext = null;
    ConsentForm consentForm;
    boolean personalizedAds;
    /**
     * Counts activities between onStart and onStop; 0 means no activity is visible.
     */
    public int startedActivityCount = 0;
    public static ForegroundListener foregroundListener = null;
    private static Resources appResources;

    private final String nullText = "null";

    /** Notified when the app moves between foreground and background. */
    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Uses appContext, so enabling ads works only after onCreate has set it.
     */
    static void updateAdsState(boolean hasPurchasedAdFreeVersion) {
        if (hasPurchasedAdFreeVersion) {
            AdsController.disableAds();
        } else {
            AdsController.enableAds(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Must run here, before any class from a secondary dex file is loaded, which includes
        // everything reached from onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                startedActivityCount++;

                // Only the step from zero to one counts as entering the foreground. Switching
                // activities starts the new one before stopping the old, so the count goes 1, 2, 1
                // and no event fires.
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                startedActivityCount--;

                // Reaching zero means the last visible activity has stopped.
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }
        });
        // Set before the rest of startup so getAppContext returns non-null from here on.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupInitializer.init();
        AppConfigLoader.load();
        a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 1;
        rate.b_3.g_3 = R.string.rate_popup_text;
        // Store the install date on first launch and count launches for the rating prompt
        boolean installDateNull = rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) == 0;
        // A stored 0 means no install date yet, so the first launch's date is kept on all later
        // launches.
        if (installDateNull) {
            SharedPreferences.Editor prefsEditor = a.a.a.e.a(rate.a_5);
            prefsEditor.putLong("android_rate_install_date", (new Date()).getTime());
            prefsEditor.apply();
        }

        Context context = rate.a_5;
        // Incremented on every process start: a stored 4 becomes 5.
        int rateLaunchTimes = a.a.a.e.c(rate.a_5) + 1;
        SharedPreferences.Editor prefsEditor = a.a.a.e.a(context);
        prefsEditor.putInt("android_rate_launch_times", rateLaunchTimes);
        prefsEditor.apply();
    }
}
