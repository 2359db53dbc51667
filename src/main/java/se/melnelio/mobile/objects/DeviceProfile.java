/*
 * Wraps a user's profile JSON and reads name, email, user id and telephone from it on demand. The
 * profile can be built from an already parsed object or from JSON text. Each field getter catches
 * any failure, reports it to Sentry and returns the empty string. getStringRepresentation and
 * writeObject both produce the JSON text, which the String constructor or readObject parses back.
 */
package se.melnelio.mobile.objects;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DeviceProfile implements Serializable {

    private JsonObject json;

    public DeviceProfile(JsonObject json) {
        this.json = json;
    }

    /**
     * Throws if the text is not a JSON object.
     */
    public DeviceProfile(String json) {
        this.json = new JsonParser().parse(json).getAsJsonObject();
        // Logs at error level after each successful parse.
        Log.e("TAG", "profile read");
    }

    public String getFirstName() {
        try {
            return this.json.get("first_name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getLastName() {
        try {
            return this.json.get("last_name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getFullName() {
        try {
            // Needs both names: if either key is missing the whole result is the empty string, not
            // one name alone; with both present they are joined by a single space.
            return this.json.get("first_name").getAsString() + " " + this.json.get("last_name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getEmail() {
        try {
            return this.json.get("email").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getUserIdentity() {
        try {
            return this.json.get("user_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getTelephone() {
        try {
            return this.json.get("telephone").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getStringRepresentation() {
        // Passing this text to the String constructor rebuilds a profile with the same fields.
        return this.json.toString();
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
