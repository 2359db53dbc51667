/*
 * Wraps one product's JSON object and reads name, description, id, image and price from it on each
 * call. Lookup failures are reported to Sentry, and the getter returns a fallback ("" or -1)
 * instead of throwing; getImage returns "" without a report. Both price getters divide the stored
 * integer by 100 with integer division, dropping the remainder. A buyable flag is kept beside the
 * JSON, and custom serialization stores the JSON as text plus that flag, so the object is rebuilt
 * by parsing.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Product implements Serializable {

    private static final String FIELD_PRICE = "price";

    private JsonObject json;
    private boolean buyable = true;

    public Product(JsonObject json) {
        this.json = json;
    }

    public String getName() {
        try {
            return json.get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public String getDescription() {
        try {
            return json.get("description").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public String getPriceHuman() {
        try {
            // Example: a stored price of 1250 gives 12 + "kr" = "12kr", because / binds tighter
            // than + and runs before the concatenation.
            return json.get(FIELD_PRICE).getAsInt() / 100 + "kr";
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public int getPrice() {
        try {
            return json.get(FIELD_PRICE).getAsInt() / 100;
        } catch (Exception e) {
            Sentry.captureException(e);
            // -1 comes back as an ordinary number, so ShoppingCart.getTotalSum counts it as a
            // price for each unit of that item.
            return -1;
        }
    }

    public String getId() {
        try {
            return json.get("product_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public String getImage() {
        String _image;
        try {
            _image = json.get("image").getAsString();
            // An empty string is sent to the catch, so empty and missing images both return "" and
            // neither is reported to Sentry.
            if (_image.length() == 0) {
                throw new Exception("");
            }
        } catch (Exception e) {
            _image = "";
        }
        return _image;
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes the JSON text first and then the flag; readObject must read them in this same
        // order.
        oos.writeObject(json.toString());
        oos.writeBoolean(buyable);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        json = (JsonObject) parser.parse((String) ois.readObject());
        buyable = ois.readBoolean();
    }

    public void setBuyable(boolean buyable) {
        this.buyable = buyable;
    }

    public boolean isBuyable() {
        return this.buyable;
    }
}
