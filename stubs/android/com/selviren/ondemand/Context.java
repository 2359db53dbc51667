/*
 * Stand-in for the card/invoice payment SDK (com.selviren.ondemand), outside code that talks to a
 * payment service: no real payment is made. This class keeps the API key the app sets.
 */
package com.selviren.ondemand;

public class Context {
    private static String apiKey;

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
