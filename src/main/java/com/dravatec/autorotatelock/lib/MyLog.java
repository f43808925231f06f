package com.dravatec.autorotatelock.lib;

/**
 * Writes to the Android log when enabled. Level 0 is debug.
 */
public class MyLog {
    public static void Log(boolean enabled, int level, String tag, String msg) {
        if (enabled) {
            android.util.Log.d(tag, msg);
        }
    }
}
