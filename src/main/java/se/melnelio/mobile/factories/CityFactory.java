/*
 * Saves the chosen city as a JSON string in the "Cities" preferences file and rebuilds a City from
 * that string on each read.
 */
package se.melnelio.mobile.factories;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParser;

import se.melnelio.mobile.objects.City;

public class CityFactory {
    private static final String PREFS_NAME = "Cities";
    /**
     * This key is what earlier saves used, so changing the string would lose the stored city.
     */
    private static final String SETTING_CURRENT_CITY = "Currenct city";

    public static void setCity(Context context, City city) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_CURRENT_CITY, city.getJsonString());
        editor.commit();
    }

    public static City getCity(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null when no city has been set; a stored value that is not a JSON object makes the parse
        // throw.
        String city = settings.getString(SETTING_CURRENT_CITY, null);

        City _city = null;
        if (city != null) {
            JsonParser parser = new JsonParser();
            _city = new City(parser.parse(city).getAsJsonObject());
        }
        return _city;
    }
}
