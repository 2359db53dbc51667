/*
 * Wraps a category's JSON object and reads its fields on demand, while a separate list collects
 * the menu items added through addMenuItem. Each string getter returns the empty string and
 * reports to Sentry when its key is missing or not a string. Custom serialization writes the JSON
 * as text followed by the item list, and readObject reads them back in that same order.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {

    /**
     * Written by writeObject after the JSON text.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private JsonObject json;

    public Category(JsonObject jsonObject) {
        this.json = jsonObject;
    }

    public void addMenuItem(Object item) {
        this.items.add(item);
    }

    /**
     * Returns the list itself, so a caller's changes show up in this category and in what
     * writeObject saves.
     */
    public List<Object> getMenuItems() {
        return this.items;
    }

    public boolean isWeekmenu() {
        // Matches "Menu" ignoring case; a missing or non-string type gives false with no Sentry
        // report, unlike the other getters.
        try {
            return json.get("type").getAsString().equalsIgnoreCase("Menu");
        } catch (Exception ignored) {

        }
        return false;
    }

    public String getName() {
        try {
            return json.get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getId() {
        try {
            return json.get("category_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getRestaurantId() {
        try {
            return json.get("store_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    //region Serialize
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json.toString());
        oos.writeObject(items);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        this.json = ((JsonObject) parser.parse((String) ois.readObject()));
        this.items = (ArrayList<Object>) ois.readObject();
    }
    //endregion
}
