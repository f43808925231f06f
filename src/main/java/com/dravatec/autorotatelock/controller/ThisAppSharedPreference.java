/*
 * Static helpers over one private preferences file, so every caller, with any Context, reads and
 * writes the same single boolean.
 */
package com.dravatec.autorotatelock.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the click-rotate on/off state in the app's SharedPreferences. Off until set.
 */
public class ThisAppSharedPreference {
    private static final String PREF_NAME = "autorotatelock";
    private static final String KEY_CLICK_ROTATE_ON_OFF = "click_rotate_on_off";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getClickRotateOnOff(Context context) {
        return getPreferences(context).getBoolean(KEY_CLICK_ROTATE_ON_OFF, false);
    }

    public static void setClickRotateOnOff(Context context, boolean isOn) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after this call already sees the new value.
        getPreferences(context).edit().putBoolean(KEY_CLICK_ROTATE_ON_OFF, isOn).apply();
    }
}
