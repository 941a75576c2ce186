package com.solvobex.ambtsdk.lib;

import android.util.Log;

/**
 * Debug logging for the library.
 */
class AGBTLog {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
