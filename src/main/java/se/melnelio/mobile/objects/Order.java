/*
 * Wraps an order's JSON object and reads its fields on demand, turning the raw state, delivery
 * time type and payment processor strings into enums. The private static parsers are reached
 * through instance wrappers and feed the public checks isPrepaid, isScheduled and
 * isCancelledOrDelivered. Field getters report failures to Sentry and fall back to the empty
 * string, -1 or an empty array, while an unmatched raw value parses to null. setReserved and
 * setOrderData change the held JSON, and serialization stores only its text, which readObject
 * parses back.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Order implements Serializable {

    /**
     * Shared with callers through getJson, so a change made by setReserved is visible to anyone
     * holding that object.
     */
    private JsonObject json;

    public Order(JsonObject order) {
        this.json = order;
    }

    public JsonObject getJson() {
        return json;
    }

    public boolean isPrepaid() {
        // True for every processor except IN_STORE, null included, so an order whose processor is
        // missing, JSON null or unrecognised counts as prepaid.
        return this.getPaymentProcessor() != PaymentCredential.PAYMENT_PROCESSOR.IN_STORE;
    }

    public boolean isScheduled() {
        return this.getTimeType() == DELIVERY_TIME_TYPE.SCHEDULED;
    }

    public boolean isCancelledOrDelivered() {
        // Parses the state twice; a missing or unrecognised state gives null and so false.
        return (this.getState() == STATE.CANCELLED || this.getState() == STATE.DELIVERED);
    }

    private DELIVERY_TIME_TYPE getTimeType() {
        return getTimeType(this);
    }

    private static DELIVERY_TIME_TYPE getTimeType(Order order) {
        DELIVERY_TIME_TYPE type = null;
        try {
            // A missing key arrives here as the empty string, which matches nothing, so the result
            // stays null.
            String time_type = order.getDeliveryTimeType();
            if (time_type.equalsIgnoreCase("Scheduled")) {
                type = DELIVERY_TIME_TYPE.SCHEDULED;
            } else if (time_type.equalsIgnoreCase("Direct")) {
                type = DELIVERY_TIME_TYPE.DIRECT;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return type;
    }

    /**
     * Same matching as PaymentCredential.getProcessor, but an unmatched or empty name gives null
     * rather than UNKNOWN.
     */
    private static PaymentCredential.PAYMENT_PROCESSOR getProcessor(Order order) {
        PaymentCredential.PAYMENT_PROCESSOR processor = null;
        try {
            String processor_raw = order.getProcesorRaw();
            if (processor_raw.equalsIgnoreCase("klarna")) {
                processor = PaymentCredential.PAYMENT_PROCESSOR.KLARNA;
            } else if (processor_raw.equalsIgnoreCase("in_store")) {
                processor = PaymentCredential.PAYMENT_PROCESSOR.IN_STORE;
            } else if (processor_raw.equalsIgnoreCase("seqr")) {
                processor = PaymentCredential.PAYMENT_PROCESSOR.SEQR;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return processor;
    }

    private PaymentCredential.PAYMENT_PROCESSOR getPaymentProcessor() {
        return getProcessor(this);
    }

    private static STATE getState(Order order) {
        STATE state = null;
        try {
            String state_raw = order.getStateRaw();
            if (state_raw.equalsIgnoreCase("Reserved")) {
                state = STATE.RESERVED;
            } else if (state_raw.equalsIgnoreCase("Accepted")) {
                state = STATE.ACCEPTED;
            } else if (state_raw.equalsIgnoreCase("Opened")) {
                // Both "Accepted" and "Opened" map to ACCEPTED, so the enum cannot tell them
                // apart; getStateRaw still returns the stored text.
                state = STATE.ACCEPTED;
            } else if (state_raw.equalsIgnoreCase("Cancelled")) {
                state = STATE.CANCELLED;
            } else if (state_raw.equalsIgnoreCase("Delivered")) {
                state = STATE.DELIVERED;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return state;
    }

    public STATE getState() {
        return getState(this);
    }

    String getStateRaw() {
        try {
            return this.json.get("state").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    private String getDeliveryTimeType() {
        try {
            return this.json.get("delivery_time_type").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getRestaurantId() {
        try {
            return this.getJson().get("store_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getRestaurantName() {
        try {
            return this.getJson().get("store_name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    private String getProcesorRaw() {
        try {
            // A JSON null is read as the empty string with no Sentry report; a missing key makes
            // get return null, so isJsonNull throws and is reported instead.
            if (this.json.get("payment_processor").isJsonNull()) {
                return "";
            }
            return this.json.get("payment_processor").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getId() {
        try {
            return this.json.get("order_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public int getEta() {
        try {
            return this.json.get("eta").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return -1;
    }

    public String getCode() {
        try {
            return this.json.get("order_code").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public JsonArray getHistory() {
        try {
            JsonParser parser = new JsonParser();
            // The history is stored as a string holding JSON array text and is parsed on every
            // call; any failure gives a new empty array.
            String history = this.json.get("history").getAsString();
            return parser.parse(history).getAsJsonArray();
        } catch (Exception e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }
        return new JsonArray();
    }

    public JsonArray getItems() {
        try {
            // Unlike history, products are held as a real JSON array and returned without parsing;
            // a missing or non-array value gives a new empty array.
            return this.json.get("products").getAsJsonArray();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return new JsonArray();
    }

    public int getTotalSum() {
        try {
            // -1 stands for a missing or non-numeric total, as in getEta.
            return this.json.get("order_total").getAsInt();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return -1;
    }

    public void setReserved() {
        // Changes the held JSON in place, so getState gives RESERVED afterwards and writeObject
        // saves the new state.
        this.json.addProperty("state", "Reserved");
    }

    public static String getDeliveryTimeTypeString(DELIVERY_TIME_TYPE time_type) {
        // Any value other than DIRECT, null included, gives "Scheduled".
        if (time_type == DELIVERY_TIME_TYPE.DIRECT) {
            return "Direct";
        } else {
            return "Scheduled";
        }
    }

    public static String getDeliveryTypeString(DELIVERY_TYPE delivery_type) {
        String return_value = "";
        // Switching on a null argument throws NullPointerException; EAT_THERE has no case and
        // gives the empty string.
        switch (delivery_type) {
            case DELIVERY:
                return_value = "Delivery";
                break;
            case CAR_DELIVERY:
                return_value = "CarDelivery";
                break;
            case TAKE_AWAY:
                return_value = "PickUp";
                break;
        }
        return return_value;
    }

    public enum STATE {
        RESERVED, ACCEPTED, CANCELLED, DELIVERED
    }

    public enum DELIVERY_TIME_TYPE {
        DIRECT, SCHEDULED
    }

    public enum DELIVERY_TYPE {
        CAR_DELIVERY, TAKE_AWAY, DELIVERY, EAT_THERE
    }

    public void setOrderData(JsonObject order) {
        // Replaces the whole JSON; every getter reads it on each call, so all of them reflect the
        // new order at once.
        this.json = order;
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
