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

    /** Content is deferred while the screen waits for a shared-element transition to come in. */
    protected boolean shouldDeferContent(Activity activity) {
        return activity.getWindow().getSharedElementEnterTransition() != null
                && activity.getIntent().getBooleanExtra("deferContent", false);
    }

    protected void showContent() {
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
    }
}
