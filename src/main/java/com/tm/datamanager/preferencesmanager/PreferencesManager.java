/*
 * Wraps the private shared-preferences file named by PREFERENCES to store and read int values by
 * key.
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static final String PREFERENCES = "DATAMANAGER";

    private SharedPreferences preferences;

    public PreferencesManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        // A key that was never set reads as 0, so a stored 0 and a missing key look the same.
        return preferences.getInt(key, 0);
    }

    public void setValue(int value, String key) {
        // apply writes to disk in the background, while getIntValue sees the new value at once.
        preferences.edit().putInt(key, value).apply();
    }
}
