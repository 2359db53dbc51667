/*
 * Wraps one voucher's JSON, exposing name, card tag, id, and a state mapped from the JSON's state
 * string to the STATE enum. Balance and restaurant are separate mutable fields set by callers, not
 * read from the JSON. Lookup failures are reported to Sentry and yield "" or null instead of
 * throwing. Serialization stores only the JSON text.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Voucher implements Serializable {

    private JsonObject json;

    /**
     * These two fields are not written by writeObject, and field initializers do not run on
     * deserialization, so a deserialized Voucher has balance 0 and restaurant null.
     */
    private int balance = -1;
    private String restaurant = null;

    public Voucher(JsonObject json) {
        this.json = json;
    }

    public JsonObject getJson() {
        return this.json;
    }

    public enum TYPE {
        MYMEALS
    }

    public enum STATE {
        ACTIVE, BLOCKED, DELETED
    }

    /**
     * Matches the type string ignoring case; any other value, including the fallback for a missing
     * field, gives null.
     */
    private static TYPE getType(Voucher voucher) {
        try {
            String type = voucher.getType();
            if (type.equalsIgnoreCase("mymeals")) {
                return TYPE.MYMEALS;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return null;
    }

    /**
     * Maps Active, Blocked and Deleted ignoring case. Any other text, including the fallback for a
     * missing state, returns null, so callers of getState must handle null.
     */
    private static STATE getState(Voucher voucher) {
        try {
            String stateTxt = voucher.getStateRaw();
            if (stateTxt.equalsIgnoreCase("Active")) {
                return STATE.ACTIVE;
            } else if (stateTxt.equalsIgnoreCase("Blocked")) {
                return STATE.BLOCKED;
            } else if (stateTxt.equalsIgnoreCase("Deleted")) {
                return STATE.DELETED;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return null;
    }

    public STATE getState() {
        return Voucher.getState(this);
    }

    /**
     * Package-private raw accessor that getState maps to the enum.
     */
    String getStateRaw() {
        try {
            return json.get("state").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    private String getType() {
        try {
            return json.get("type").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public int getBalance() {
        return this.balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getRestaurant() {
        return this.restaurant;
    }

    public void setRestaurant(String restaurant) {
        this.restaurant = restaurant;
    }

    public String getName() {
        try {
            return getJson().get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    /**
     * The card number shown to users comes from the JSON's "tag" field.
     */
    public String getCardNumber() {
        try {
            return getJson().get("tag").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }


    public String getId() {
        try {
            return json.get("voucher_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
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
