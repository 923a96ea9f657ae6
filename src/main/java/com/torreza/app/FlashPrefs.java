/*
 * Reads and writes single int, string and boolean values in a named SharedPreferences file opened
 * with MODE_PRIVATE, reopening it by name on each call.
 */
package com.torreza.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin static wrappers over SharedPreferences, private to this app.
 */
class FlashPrefs {

    static void putIntPref(Context c, String prefName, String pref, int value) {
        SharedPreferences.Editor prefsEditor = c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        prefsEditor.putInt(pref, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        prefsEditor.apply();
    }

    static void putStringPref(Context c, String prefName, String pref, String value) {
        SharedPreferences.Editor prefsEditor = c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(pref, value);
        prefsEditor.apply();
    }

    static void putBooleanPref(Context c, String prefName, String pref, boolean value) {
        SharedPreferences.Editor prefsEditor = c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(pref, value);
        prefsEditor.apply();
    }

    /**
     * def is returned when the key is absent; a key stored with another type makes the getter
     * throw ClassCastException.
     */
    static int getIntPref(Context c, String prefName, String pref, int def) {
        SharedPreferences prefs = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getInt(pref, def);
    }

    static String getStringPref(Context c, String prefName, String pref, String def) {
        SharedPreferences prefs = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getString(pref, def);
    }

    static boolean getBooleanPref(Context c, String prefName, String pref, boolean def) {
        SharedPreferences prefs = c.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getBoolean(pref, def);
    }
}
