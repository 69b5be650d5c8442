/*
 * Writes warnings with an optional throwable to the Android log under one fixed tag.
 */
package com.drateria.sdk.log;

import android.util.Log;

/**
 * Formatted logging to the Android log.
 */
public class Timber {

    private static final String TAG = "VeridiumSDK";

    public static void w(Throwable t, String format, Object... args) {
        // Formats only when arguments are given, so a message containing % with no args is logged
        // literally.
        Log.w(TAG, args == null || args.length == 0 ? format : String.format(format, args), t);
    }
}
