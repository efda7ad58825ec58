/*
 * Callers check isEnabled first, so messages are built and written only when DEBUG is loggable for
 * the tag.
 */
package com.solvilio.dataman.sdk;

import android.util.Log;

/**
 * Writes the SDK's diagnostic messages to the Android log, when the log tag is enabled for DEBUG.
 */
class Logger
{
    private static final String TAG = "DataManSdk";

    boolean isEnabled()
    {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    void log(String component, String message)
    {
        Log.d(TAG, component + ": " + message);
    }
}
