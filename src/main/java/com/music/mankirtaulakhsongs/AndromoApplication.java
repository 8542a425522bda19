/*
 * Application subclass that installs MultiDex before anything else runs, then in onCreate
 * registers lifecycle callbacks that count started activities, caches the application context and
 * resources in static fields, runs the startup and config loaders and sets up rating-prompt
 * monitoring. The started-activity count drives foregroundListener: going from 0 to 1 reports
 * foreground, and going from 1 to 0 reports background. updateAdsState reads the cached context,
 * so it depends on onCreate having run first. personalizedAds is set by the consent form listener,
 * which reads consentForm.
 */
package com.music.mankirtaulakhsongs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    /**
     * Set in onCreate and null until then, so getAppContext returns null and updateAdsState passes
     * null if either is called earlier.
     */
    private static Context appContext = null;
    ConsentForm consentForm;
    boolean personalizedAds;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means no activity is
     * visible.
     */
    public int startedActivityCount = 0;
    /**
     * A single static slot, so setting it replaces any earlier listener; while it is null, changes
     * are still counted but not reported.
     */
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
     * Called with true, it turns ads off; called with false, it turns them back on using the
     * cached application context.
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

        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can load on older platforms.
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

                // Only the first start fires the event. Moving from activity A to B starts B
                // (count 2) before A stops (count 1), so no background and foreground pair is
                // reported.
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
        // Cached before the initializers below run, so getAppContext returns non-null while they
        // run.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupInitializer.init();
        AppConfigLoader.load();
        // Stores the install date on first launch and counts launches for the rating prompt
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(1)
                .setMessage(R.string.rate_popup_text)
                .monitor();
    }
}
