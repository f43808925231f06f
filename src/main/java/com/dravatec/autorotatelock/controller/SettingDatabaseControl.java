/*
 * Static helpers that go straight to the system settings table through the content resolver and
 * hold no state; a missing setting reads as 0, so an unset switch counts as off.
 */
package com.dravatec.autorotatelock.controller;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads and writes the system auto-rotate setting (accelerometer_rotation): 1 on, 0 off.
 */
public class SettingDatabaseControl {
    public static int getAutoRotate(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public static void setAutoRotate(Context context, int autoRotate) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate);
    }
}
