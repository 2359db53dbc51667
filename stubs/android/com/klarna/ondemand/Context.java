/*
 * Stand-in for Klarna's On Demand card/invoice payment SDK (com.klarna.ondemand, not served),
 * outside code that talks to a payment service: no real payment is made. This class keeps the API
 * key the app sets.
 */
package com.klarna.ondemand;

public class Context {
    private static String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
