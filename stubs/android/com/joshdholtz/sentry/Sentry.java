/*
 * Stand-in for the Sentry error-reporting client (com.joshdholtz.sentry), which is outside code that
 * reports to an outside service. It only logs what it is given; nothing is sent.
 */
package com.joshdholtz.sentry;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class Sentry {
    private static final String TAG = "Sentry";

    public static void captureMessage(String message, SentryEventBuilder.SentryEventLevel level) {
        Log.i(TAG, level + ": " + message);
    }

    public static void captureException(Throwable t) {
        Log.i(TAG, "exception: " + t);
    }

    public static void captureEvent(SentryEventBuilder builder) {
        Log.i(TAG, builder.level + ": " + builder.message + " " + builder.extra);
    }

    public static class SentryEventBuilder {
        public enum SentryEventLevel {FATAL, ERROR, WARNING, INFO, DEBUG}

        private String message;
        private SentryEventLevel level = SentryEventLevel.ERROR;
        private Object extra;

        public SentryEventBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SentryEventBuilder setLevel(SentryEventLevel level) {
            this.level = level;
            return this;
        }

        public SentryEventBuilder setExtra(Map<String, String> extra) {
            this.extra = extra;
            return this;
        }

        public SentryEventBuilder setExtra(JSONObject extra) {
            this.extra = extra;
            return this;
        }
    }
}
