package com.music.mankirtaulakhsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AppConfigLoader {
    /** Whether screens show their content ad area; read at start and on reload. */
    static volatile boolean showContentAds;

    private AppConfigLoader() {
    }

    static void load() {
        showContentAds = AdsController.adsEnabled;
    }

    static void reload() {
        load();
    }

    /** Shows the screen's content ad area only while ads are on. */
    static void setupContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(showContentAds ? View.VISIBLE : View.GONE);
        }
    }
}
