/*
 * Holds one process-wide PreferencesManager. init must run before getPreferencesManagerInstance,
 * which returns null until then, and each later init replaces the instance.
 */
package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.preferencesmanager.PreferencesManager;

public class DataManager {

    private static PreferencesManager preferencesManagerInstance;

    public static void init(Context context) {
        preferencesManagerInstance = new PreferencesManager(context);
    }

    public static PreferencesManager getPreferencesManagerInstance() {
        return preferencesManagerInstance;
    }
}
