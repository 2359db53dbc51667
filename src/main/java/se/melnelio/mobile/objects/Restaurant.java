/*
 * Wraps one restaurant's JSON and works out display and ordering facts from it on demand: name,
 * location, image, payment processors, delivery and capability flags, and today's open state.
 * getOpenHours picks today's entry from the weekly open_hours array and compares its start and end
 * times with the current clock to choose an OPEN_STATE. Most getters report lookup failures to
 * Sentry and return a neutral fallback (false, 0, "" or a default image) instead of throwing.
 * Serialization stores only the JSON text, which readObject parses back.
 */
package se.melnelio.mobile.objects;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
public class Restaurant implements Serializable {

    /**
     * Every getter reads from this object again on each call; no derived value is cached.
     */
    private JsonObject json;

    public Restaurant(JsonObject json) {
        this.json = json;
    }

    /**
     * Returns the open state for today, based on today's entry in the open_hours array
     * (Monday first). Any parse error marks the store as closed.
     *
     * @return the current open state together with today's opening and closing times
     */
    public OpenState getOpenHours() {
        OpenState openState = new OpenState();
        try {

            Calendar c = Calendar.getInstance();
            JsonArray open_hours = json.get("open_hours").getAsJsonArray();

            // Get day of week. We need to subtract as Sunday = 1 but not the position in the JSON array.
            int day = (((c.get(Calendar.DAY_OF_WEEK) - 1) + 6) % 7);

            // Worked: Monday is DAY_OF_WEEK 2, giving (1+6)%7 = 0, and Sunday is 1, giving (0+6)%7
            // = 6. Indexes 0 to 6 therefore run Monday to Sunday, and an array with fewer than
            // seven entries makes get throw, ending in the catch.
            JsonObject today = open_hours.get(day).getAsJsonObject();

            // If the store is closed today it will say so.
            Date date = new Date();

            // A day entry with open set to false yields CLOSED and leaves open_time and close_time
            // null.
            if (today.get("open").getAsBoolean()) {
                String start = today.get("start").getAsString();
                String end = today.get("end").getAsString();

                // Start and end times is given in string format such as 10:00
                String[] startArray = start.split(":");
                // A value without a colon splits into one element, so index 1 below throws and the
                // catch reports CLOSED.
                String[] endArray = end.split(":");

                // Create two calendar objects for today so we can set their clock values and compare to the current time.
                Calendar open_time = Calendar.getInstance();
                Calendar close_time = Calendar.getInstance();

                // Only hour and minute are replaced; the date, seconds and milliseconds stay those
                // of the moment getInstance ran, so both bounds fall on today's date.
                open_time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startArray[0]));
                open_time.set(Calendar.MINUTE, Integer.parseInt(startArray[1]));

                close_time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endArray[0]));
                close_time.set(Calendar.MINUTE, Integer.parseInt(endArray[1]));

                // Check if current time is within open time
                if (c.getTime().after(open_time.getTime()) && c.getTime().before(close_time.getTime())) {
                    // Store is open for X minutes
                    int minutesLeft = (int) (close_time.getTime().getTime() - c.getTime().getTime()) / (1000 * 60);
                    // The cast applies to the millisecond difference before dividing by 60000.
                    // Example: closing at 22:00 with the time now 21:40 gives 20, so CLOSING_SOON;
                    // at 21:00 it gives 60, so OPEN.
                    if (minutesLeft < 30) {
                        openState.state = OPEN_STATE.CLOSING_SOON;
                    } else {
                        openState.state = OPEN_STATE.OPEN;
                    }
                } else {
                    // Store is not open right now
                    // Check how many minutes we have left to open
                    int minutesUntilOpen = (int) (open_time.getTime().getTime() - c.getTime().getTime()) / (1000 * 60);
                    // Example: opening 11:00 and now 10:15 gives 45, so OPEN_SOON. After closing
                    // time it is negative, so CLOSED_FOR_TODAY.
                    if (minutesUntilOpen >= 0 && minutesUntilOpen < 60) {
                        openState.state = OPEN_STATE.OPEN_SOON;
                    } else {
                        openState.state = OPEN_STATE.CLOSED_FOR_TODAY;
                    }

                }

                // Stores the raw strings, such as "10:00". This line is reached only if the
                // parsing above succeeded.
                openState.open_time = today.get("start").getAsString();
                openState.close_time = today.get("end").getAsString();

            } else {
                openState.state = OPEN_STATE.CLOSED;
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            openState.state = OPEN_STATE.CLOSED;
            return openState;
        }
        return openState;
    }

    /**
     * Non-static inner class, so each instance refers to its Restaurant. getOpenHours always sets
     * state, but sets the two times only for an open day whose entries parsed.
     */
    public class OpenState {
        public OPEN_STATE state;

        public String open_time;
        public String close_time;

        /**
         * Joins the raw strings, for example "10:00 - 22:00"; when the times were never set, Java
         * string concatenation gives "null - null".
         */
        public String getTime() {
            return open_time + " - " + close_time;
        }
    }

    /**
     * CLOSED_FOR_TODAY is set only on an open day, outside the window, with at least 60 minutes
     * until opening or after closing time.
     */
    public enum OPEN_STATE {
        CLOSED, CLOSED_FOR_TODAY, OPEN_SOON, OPEN, CLOSING_SOON
    }

    /**
     * Compares each object's delivery_type to the argument, ignoring case. A missing array or a
     * malformed entry is reported and gives false, and entries after a malformed one are not
     * checked.
     */
    private boolean hasDeliveryType(String type) {
        try {
            JsonArray delivery_types = json.get("delivery_types").getAsJsonArray();

            for (int i = 0; i < delivery_types.size(); i++) {
                JsonObject obj = delivery_types.get(i).getAsJsonObject();
                String delivery_type = obj.get("delivery_type").getAsString();
                if (delivery_type.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            return false;
        }
        return false;
    }

    public boolean hasDelivery() {
        return false;
    }

    public boolean hasCarDelivery() {
        return false;
    }

    public boolean hasTakeAway() {
        // Take-away comes from a "PickUp" entry in delivery_types, matched ignoring case.
        return hasDeliveryType("PickUp");
    }

    public boolean hasOrdering() {
        return hasCapability("Order");
    }

    /**
     * Same scan as hasDeliveryType, but over a plain array of strings under "capabilities".
     */
    private boolean hasCapability(String capability) {

        try {
            JsonArray capabilities = json.get("capabilities").getAsJsonArray();

            for (int i = 0; i < capabilities.size(); i++) {
                String name = capabilities.get(i).getAsString();
                if (name.equalsIgnoreCase(capability)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            return false;
        }
        return false;
    }

    /**
     * Returns the array turned back into compact JSON text, or "" when it is missing or not an
     * array.
     */
    public String getOpenHoursRaw() {
        String open_hours = "";
        try {
            JsonArray open_hoursArr = json.get("open_hours").getAsJsonArray();
            open_hours = open_hoursArr.toString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return open_hours;
    }

    /**
     * Reads the is_open flag straight from the JSON; unlike getOpenHours, it does no time
     * calculation.
     */
    public boolean isOpen() {
        boolean is_open = false;
        try {
            is_open = json.get("is_open").getAsBoolean();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return is_open;
    }

    public String getName() {
        try {
            return json.get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public String getAbout() {
        try {
            return json.get("information").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    /**
     * Returns 0 on failure, as does getLongitude, so a restaurant without coordinates maps to 0,0
     * in getLatLng and getLocation.
     */
    public double getLatitude() {
        double lat = 0;
        try {
            lat = json.get("latitude").getAsDouble();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return lat;
    }

    public double getLongitude() {
        double lon = 0;
        try {
            lon = json.get("longitude").getAsDouble();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return lon;
    }

    public String getCity() {
        try {
            return json.get("city").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public LatLng getLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public Location getLocation() {
        Location loc = new Location("");
        loc.setLatitude(getLatitude());
        loc.setLongitude(getLongitude());
        return loc;
    }

    public String getId() {
        try {
            return json.get("store_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return "";
    }

    /**
     * Empty and missing images both fall back to a fixed default image identifier, with no Sentry
     * report.
     */
    public String getImage() {
        String _image;
        try {
            _image = json.get("image").getAsString();
            if (_image.length() == 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            _image = "EML4PLpfpMr96mt0";
        }
        return _image;
    }

    /**
     * Converts each payment_capabilities string through PaymentCredential.getProcessor, in array
     * order. If a failure happens part way through, the processors already added are kept and
     * returned. ShoppingCart's constructor checks this list for Klarna.
     */
    public List<PaymentCredential.PAYMENT_PROCESSOR> getPaymentProcessorsList() {
        List<PaymentCredential.PAYMENT_PROCESSOR> array = new ArrayList<>();
        try {
            JsonArray arr = json.get("payment_capabilities").getAsJsonArray();
            if (arr.size() > 0) {
                for (int i = 0; i < arr.size(); i++) {
                    String payment_capability = arr.get(i).getAsString();
                    array.add(PaymentCredential.getProcessor(payment_capability));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
        return array;
    }


    /**
     * Stores only the JSON text, so readObject rebuilds the restaurant entirely by parsing that
     * string.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        json = (JsonObject) parser.parse((String) ois.readObject());
    }

}
