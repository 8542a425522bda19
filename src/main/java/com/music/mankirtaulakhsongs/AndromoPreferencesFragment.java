/*
 * Provides a PreferenceFragmentCompat subclass that can be instantiated but leaves its preference
 * screen empty.
 */
package com.music.mankirtaulakhsongs;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Concrete fragment; its onCreatePreferences override does nothing.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
