package com.miritix.boyz;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * The empty body makes this override do nothing for this fragment.
     */
    @Override
    public final void a() {}
}
