/*
 * Wraps one order line's JSON object and reads its name, quantity and price on demand. A missing
 * or unreadable value is reported to Sentry and replaced by the empty string for the name and by
 * -1 for the numbers. Serialization writes only the JSON text, and readObject parses it back into
 * an object.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class OrderItem implements Serializable {

    private JsonObject json;

    public OrderItem(JsonObject orderItem) {
        this.json = orderItem;
    }

    public String getName() {
        try {
            return this.json.get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public int getQuantity() {
        try {
            return this.json.get("quantity").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return -1;
    }

    public int getPrice() {
        try {
            // Read with getAsInt, so the price is the whole number stored in the JSON, with no
            // scaling applied here.
            return this.json.get("price").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return -1;
    }

    //region Serialize
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        this.json = ((JsonObject) parser.parse((String) ois.readObject()));
    }
    //endregion
}
