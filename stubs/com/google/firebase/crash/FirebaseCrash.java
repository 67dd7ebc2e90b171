/*
 * Stand-in for Firebase Crash Reporting (com.google.firebase:firebase-crash), a crash-report
 * service that no registry here serves. It only writes to the log; nothing is sent anywhere.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
