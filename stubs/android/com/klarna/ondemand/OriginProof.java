/*
 * Stand-in for the payment SDK's origin proof (see Context). Its text is a JSON object with the
 * amount (hundredths), currency and user token, which the order server replacement checks
 * against the order it pays.
 */
package com.klarna.ondemand;

import com.google.gson.JsonObject;

public class OriginProof {
    private final JsonObject proof = new JsonObject();

    public OriginProof(int amount, String currency, String userToken, android.content.Context context) {
        proof.addProperty("amount", amount);
        proof.addProperty("currency", currency);
        proof.addProperty("user_token", userToken);
    }

    @Override
    public String toString() {
        return proof.toString();
    }
}
