/*
 * Wraps a city's JSON object and exposes its name, slug and coordinates. Latitude and longitude
 * are read from the JSON on each call and turned into either a maps LatLng or an Android Location.
 * A missing or non-numeric coordinate is reported to Sentry and read as 0, and a missing name or
 * slug gives the empty string. Serialization stores only the JSON text, which readObject parses
 * back.
 */
package se.melnelio.mobile.objects;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class City implements Serializable {
    private JsonObject json;

    public City(JsonObject json) {
        this.json = json;
    }

    private double getLatitude() {
        try {
            return this.json.get("latitude").getAsDouble();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return 0;
    }

    private double getLongitude() {
        try {
            return this.json.get("longitude").getAsDouble();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return 0;
    }

    public LatLng getLatLng() {
        // Latitude and longitude are read separately, so with both keys missing the result is 0,0
        // and two Sentry reports are sent.
        return new LatLng(getLatitude(), getLongitude());
    }

    public Location getLocation() {
        Location loc = new Location("");
        loc.setLatitude(this.getLatitude());
        loc.setLongitude(this.getLongitude());
        return loc;
    }

    public String getName() {
        try {
            return this.json.get("name").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getSlug() {
        try {
            return this.json.get("slug").getAsString();
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return "";
    }

    public String getJsonString() {
        // Gives the same text that writeObject stores.
        return this.json.toString();
    }

    //region Serialize
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        JsonParser parser = new JsonParser();
        // A text that is not a JSON object makes this cast throw ClassCastException.
        this.json = ((JsonObject) parser.parse((String) ois.readObject()));
    }
    //endregion
}
