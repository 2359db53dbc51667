/*
 * Wraps one transaction's JSON and reads its date text and integer amount on demand. Lookup
 * failures are reported to Sentry, and "" or 0 is returned instead. Serialization stores only the
 * JSON text, which readObject parses back into a JsonObject.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Transaction implements Serializable {

    private JsonObject json;

    public Transaction(JsonObject json) {
        this.json = json;
    }

    public JsonObject getJson() {
        return this.json;
    }

    public String getDate() {
        try {
            return getJson().get("date").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public int getAmount() {
        try {
            return getJson().get("amount").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
            // A failed lookup gives 0, which callers cannot tell apart from a real zero amount.
            return 0;
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(this.json.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        json = (JsonObject) parser.parse((String) ois.readObject());
    }
}
