package com.miritix.boyz;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * The empty body makes this override do nothing for this fragment.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
