/*
 * Gives the app a support-library preference fragment that can be hosted like any other
 * PreferenceFragmentCompat subclass.
 */
package com.miritix.boyz;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * This fragment adds no preferences.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
