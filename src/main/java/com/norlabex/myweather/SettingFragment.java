/*
 * Shows the app's settings screen, loading its preferences from the pref_setting XML resource in
 * onCreate, while onCreatePreferences adds nothing.
 */
package com.norlabex.myweather;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingFragment extends PreferenceFragmentCompat {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
        addPreferencesFromResource(R.xml.pref_setting);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
