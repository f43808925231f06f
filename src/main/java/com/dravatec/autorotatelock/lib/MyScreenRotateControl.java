package com.dravatec.autorotatelock.lib;

import android.content.Context;
import android.provider.Settings;

/**
 * Forces a screen rotation by writing it as the system's user rotation, which the system holds
 * while auto-rotate is off.
 */
public class MyScreenRotateControl {
    /**
     * rotation is a Surface.ROTATION_* value.
     */
    public static void doRotate(Context context, int rotation) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);
    }
}
