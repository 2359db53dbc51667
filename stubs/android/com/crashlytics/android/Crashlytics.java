/*
 * Stand-in for the Crashlytics crash-reporting client, which is outside code that reports to an
 * outside service. It only logs the user it is told about; nothing is sent.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserEmail(String email) {
        Log.i("Crashlytics", "user email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user id: " + identifier);
    }
}
