/*
 * An Order whose raw state is always "Delivered". It adds the delivery time read from the
 * inherited JSON's "delivered" field, or -1 when that field is missing or not an integer.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;

public class Receipt extends Order {

    public Receipt(JsonObject json) {
        super(json);
    }

    @Override
    public String getStateRaw() {
        return "Delivered";
    }

    public int getDeliveredTimestamp() {
        try {
            return getJson().get("delivered").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
            return -1;
        }
    }
}
