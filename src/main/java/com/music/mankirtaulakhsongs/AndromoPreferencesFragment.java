package com.music.mankirtaulakhsongs;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Concrete fragment; its a() override does nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
