/*
 * Wraps one SharedPreferences file with boolean get and put plus a presence check, keyed by the
 * two public constants or any other string. getInstance creates the helper lazily from the first
 * context it receives and returns that same object afterwards, ignoring later contexts.
 */
package com.eldevel.reactnative;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Android Native SharedPreferences Helper
 */

public class SharedPreferencesHelper {

    public static final String ELDEVEL_JPUSH_ENABLED = "eldevel_jpush_enabled";

    public static final String ELDEVEL_ACCEPTED = "eldevel_accepted";

    private static SharedPreferencesHelper INSTANCE;

    public static SharedPreferencesHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SharedPreferencesHelper(context);
        }
        return INSTANCE;
    }

    private Context context;
    private SharedPreferences preferences;

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * commit writes synchronously and returns whether the write reached storage, and that result
     * is passed back to the caller.
     */
    public boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean hasName(String key) {
        // Checks for the key itself, so a stored false still counts as present; this tells a flag
        // that was never set apart from one set to false.
        return preferences.getAll().containsKey(key);
    }

    public SharedPreferencesHelper(Context context) {
        // All values live in one private file named eldevel, shared by every caller.
        this.preferences = context.getSharedPreferences("eldevel", Context.MODE_PRIVATE);
    }

}
