package com.norridex.media.gus.azmi;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final with an empty body, so subclasses cannot override it.
     */
    @Override
    public final void a() {}

}
