// Stand-in for the Crashlytics SDK, which no registry serves: the kit object handed to Fabric.with,
// and logException, which writes the exception to the Android log instead of a crash-report server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
