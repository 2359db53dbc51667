/*
 * Wraps a saved payment method's JSON object and maps its "processor" name onto the
 * PAYMENT_PROCESSOR enum. The static getProcessor does the name matching and the instance
 * getProcessor feeds it the stored name, while getHumanName and getHumanDescription turn the
 * result into fixed Swedish display texts. Metadata is kept as JSON text inside the "meta_data"
 * string and parsed on each call. Serialization writes only the JSON text, which readObject parses
 * back.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PaymentCredential implements Serializable {

    private JsonObject json;
    /**
     * The parsing in this class gives UNKNOWN for a missing or unmatched name.
     */
    public enum PAYMENT_PROCESSOR {SEQR, IN_STORE, KLARNA, UNKNOWN}
    /**
     * Keys accepted by getMetaData; KLARNA_TOKEN is the only one.
     */
    public enum META_DATA {KLARNA_TOKEN}

    public PaymentCredential(JsonObject json) {
        this.json = json;
    }

    /**
     * Matches ignoring case; a null name is caught, reported to Sentry and gives UNKNOWN.
     */
    public static PAYMENT_PROCESSOR getProcessor(String processor) {
        PAYMENT_PROCESSOR result = PAYMENT_PROCESSOR.UNKNOWN;
        try {
            if (processor.equalsIgnoreCase("klarna")) {
                result = PAYMENT_PROCESSOR.KLARNA;
            } else if (processor.equalsIgnoreCase("in_store")) {
                result = PAYMENT_PROCESSOR.IN_STORE;
            } else if (processor.equalsIgnoreCase("seqr")) {
                result = PAYMENT_PROCESSOR.SEQR;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return result;
    }

    /**
     * A missing "processor" is reported to Sentry and gives UNKNOWN.
     */
    public PAYMENT_PROCESSOR getProcessor() {
        PAYMENT_PROCESSOR processor = PAYMENT_PROCESSOR.UNKNOWN;
        try {
            String name = this.json.get("processor").getAsString();
            processor = PaymentCredential.getProcessor(name);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return processor;
    }

    public String getName() {
        try {
            // Returns the raw text that getProcessor parses, so an unrecognised name still shows
            // here as stored.
            return this.json.get("processor").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getMetaData(META_DATA key) {
        try {
            // meta_data is a string holding JSON text, parsed again on each call; for KLARNA_TOKEN
            // the nested "user_token" value is returned.
            String meta = this.json.get("meta_data").getAsString();
            JsonObject obj = new JsonParser().parse(meta).getAsJsonObject();
            switch (key) {
                case KLARNA_TOKEN:
                    return obj.get("user_token").getAsString();
                default:
                    return null;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        // A missing meta_data, unparsable text or missing user_token ends here with the empty
        // string after a Sentry report.
        return "";
    }

    public String getHumanName() {
        // SEQR and UNKNOWN share the default text; only KLARNA and IN_STORE have their own names.
        switch (getProcessor()) {
            case KLARNA:
                return "Klarna";
            case IN_STORE:
                return "Betala i butik";
            default:
                return "Okänd";
        }
    }

    public String getHumanDescription() {
        // Same mapping as getHumanName; IN_STORE reuses its name text as the description.
        switch (getProcessor()) {
            case KLARNA:
                return "Betala med Kort eller faktura";
            case IN_STORE:
                return "Betala i butik";
            default:
                return "Okänd";
        }
    }

    public String getId() {
        try {
            return this.json.get("payment_credential_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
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
