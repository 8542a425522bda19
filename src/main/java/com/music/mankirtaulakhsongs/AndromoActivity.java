package com.music.mankirtaulakhsongs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets the content, loads ads and applies the theme colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** A value worked out once and then reused. */
    static class CachedFlag {
        boolean computed;
        boolean value;
    }

    /** Shows the content even when it would be deferred. */
    protected boolean forceContent;
    /** Holds the return transition until the content has been drawn. */
    protected boolean postponeTransitionOnReenter;

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isPushEnabled();

    protected abstract void setContentLayout();

    /** -1 for either colour keeps the theme's. */
    protected void applyColors(int backgroundColor, int controlColor) {
    }

    /** The ad network is not part of this app; screens place their content ad themselves. */
    public void loadAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        loadAds();
        applyColors(-1, -1);
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Nothing here holds content back; a screen that fills its content later overrides this and
     * calls showContent() when it is ready.
     */
    protected boolean shouldDeferContent(Activity activity) {
        return false;
    }

    /** Makes the content view visible. */
    protected void showContent() {
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
    }
}
