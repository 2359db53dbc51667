package se.melnelio.mobile.tools;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Analytics calls of the app. The analytics service is outside the app, so the events are only
 * logged; nothing is sent.
 */
public class MelnelioTracker {
    private static final String TAG = "MelnelioTracker";

    public static void track(Context context, String event) {
        track(context, event, new JSONObject());
    }

    public static void track(Context context, String event, JSONObject properties) {
        Log.i(TAG, "track " + event + " " + properties);
    }

    public static void identify(Context context, String user_id, boolean login) {
        Log.i(TAG, "identify " + user_id + (login ? " (login)" : ""));
    }

    public static void setPeopleProperty(Context context, String property, String value) {
        Log.i(TAG, "people " + property + "=" + value);
    }
}
