/*
 * Wraps a discount's JSON object and builds a Product from its nested "product" object, whose
 * price serves as the discount sum. The code is read from the JSON with an empty-string fallback
 * after a Sentry report.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Discount implements Serializable {
    private JsonObject json;
    private Product product;

    public Discount(JsonObject jsonObject) {
        this.json = jsonObject;
        this.product = new Product(jsonObject.getAsJsonObject("product"));
    }

    public String getCode() {
        try {
            return this.json.get("code").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public int getDiscountSum() {
        // No separate amount field is read: the sum is whatever Product.getPrice returns for the
        // nested product.
        return this.product.getPrice();
    }

    //region Serialize
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only the JSON text is written to the stream; readObject builds the product from it again.
        oos.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        this.json = ((JsonObject) parser.parse((String) ois.readObject()));
        // Runs after json is assigned, since the product is taken from it.
        this.product = new Product(json.getAsJsonObject("product"));
    }
    //endregion

    public Product getProduct() {
        return product;
    }
}
