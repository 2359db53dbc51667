/*
 * Represents one menu section backed by JSON, together with the products added to it after
 * construction. For a week-menu section the name holds a date, which getName reformats into
 * Swedish weekday, day and month text. isDay compares a date against that text to find the
 * matching day's section. Custom serialization keeps the JSON as text alongside the product list
 * and the flag.
 */
package se.melnelio.mobile.objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * writeObject writes the JSON text, the products and the week-menu flag.
 */
public class Section implements Serializable {

    private JsonObject json;
    private ArrayList<Product> products;
    /**
     * Shared by getName and isDay; both must format with this pattern and the Swedish locale for
     * isDay's string comparison to match.
     */
    private final String DATE_FORMAT = "EEEE d LLLL";   // Swedish date format for week menu
    private boolean weekmenu;

    public Section(JsonObject json, boolean isWeekMenu) {
        this.json = json;
        this.products = new ArrayList<>();
        this.weekmenu = isWeekMenu;
    }

    public String getName() {
        try {
            if (this.weekmenu) {
                Locale currentLocale = new Locale("sv", "SE");
                SimpleDateFormat toFormat = new SimpleDateFormat("yyyy/MM/dd", currentLocale);
                Date d = new Date();
                try {
                    // If the name does not match yyyy/MM/dd, d keeps the current date, so the
                    // section is labelled with today. A missing name throws an exception other
                    // than ParseException, which reaches the outer catch and returns "".
                    d = toFormat.parse(json.get("name").getAsString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                toFormat = new SimpleDateFormat(DATE_FORMAT, currentLocale);
                return toFormat.format(d);
            } else {
                return json.get("name").getAsString();
            }
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public String getId() {
        try {
            return json.get("section_id").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
            return "";
        }
    }

    public ArrayList<Product> getProducts() {
        return this.products;
    }

    public void addProduct(Product product) {
        this.products.add(product);
    }

    /**
     * Case-insensitive comparison; a missing category_id is reported and returns false.
     */
    public boolean belongToCategory(String category_id) {
        try {
            String j_category = json.get("category_id").getAsString();
            return j_category.equalsIgnoreCase(category_id);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return false;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json.toString());
        oos.writeObject(products);
        oos.writeBoolean(weekmenu);
    }

    /**
     * Reads in the order writeObject wrote; each Product in the list restores its JSON and buyable
     * flag through its own readObject.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        json = (JsonObject) parser.parse((String) ois.readObject());
        products = (ArrayList<Product>) ois.readObject();
        weekmenu = ois.readBoolean();
    }

    /**
     * Formats the given date with the same pattern and locale and compares the result with
     * getName. For a section that is not a week menu, the raw name is compared instead.
     */
    public boolean isDay(Date date) {
        Locale currentLocale = new Locale("sv", "SE");
        SimpleDateFormat toFormat = new SimpleDateFormat(DATE_FORMAT, currentLocale);
        String day = toFormat.format(date);
        String name = this.getName();
        return name.compareTo(day) == 0;
    }
}
