/*
 * The settings screen: a PreferenceActivity over res/xml/preferences.xml, which stores the
 * account, station callsign, DX cluster host and other options in the default shared
 * preferences that the fragments read.
 */
package com.dralafen.rcforb.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
