/*
 * Robolectric tests of app start: the logo, the city picker, the restaurant list and its order,
 * the drawer entries and the profile fetch with its retry and logout. Failures come from pointing
 * the melnelio.cities or melnelio.api system properties at FAILING and restoring the saved value
 * afterwards. State is reset through the "account" and "order" shared preferences and the
 * AccountManager, and restart() relaunches the app so that start-up code sees the change. One test
 * checks Restaurant's open state directly, under a time zone built so that local time is noon.
 */
package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import devicehost.Device;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.objects.Restaurant;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Base URL swapped into the melnelio.* properties so the app's requests fail.
     */
    private static final String FAILING = "http://127.0.0.1:1/";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String top(Device d) {
        // Null once every activity is gone, which lets tests assert that the app has closed.
        return d.current() == null ? null : d.current().getClass().getSimpleName();
    }

    /** Closes the app (back until no activity is left) and launches it again. */
    private static void restart(Device d) {
        while (d.current() != null) d.back();
        // Starting fresh makes the app rerun its start-up logic, such as reading the stored city
        // or fetching a missing profile.
        d.start().await();
    }

    @Test
    public void firstStartShowsLogoThenCityPickerThenTheCitysRestaurants() {
        try (Device d = new Device().start().await()) {
            assertTrue(d.screen(), d.screen().contains("myMeals"));
            // Advancing the device clock moves past the logo to the city picker.
            d.time(3);
            assertTrue(d.screen(), d.screen().contains("Göteborg"));
            d.tap("Stockholm").await();
            assertEquals("MainActivity", d.current().getClass().getSimpleName());
            assertTrue(d.screen(), d.screen().contains("Bistro Söder"));
        }
    }

    @Test
    public void failedCitiesFetchRetriesAndAStoredCitySkipsThePicker() {
        try (Device d = new Device()) {
            String cities = System.getProperty("melnelio.cities");
            System.setProperty("melnelio.cities", FAILING + "cities.json");
            // The cities fetch fails, so the picker offers "Försök igen". After the property is
            // restored, the retry loads the list.
            d.start().await().time(3);
            assertTrue(d.screen(), d.screen().contains("Försök igen"));
            System.setProperty("melnelio.cities", cities);
            d.tap("Försök igen").await().time(3).tap("Göteborg").await();
            assertEquals("MainActivity", top(d));
            assertEquals("Göteborg", d.current().getTitle().toString());

            restart(d);
            // The stored city (Göteborg) means the picker with Stockholm never appears.
            assertFalse(d.screen(), d.screen().contains("Stockholm"));
            d.time(3);
            assertEquals("MainActivity", top(d));
            assertTrue(d.screen(), d.screen().contains("Hamnkrogen"));

            restart(d);
            // Backing out while the logo shows closes the app; letting time pass must not reopen
            // MainActivity.
            d.back().time(3);
            assertNull("backed out of the logo, the app stays closed", top(d));
        }
    }

    @Test
    public void listShowsOpenOnesFirstRetriesRefreshesAndChangesCity() {
        try (Device d = new Device().start().await().time(3)) {
            String api = System.getProperty("melnelio.api");
            System.setProperty("melnelio.api", FAILING);
            d.tap("Stockholm").await();
            // With the API failing, the list stays empty.
            assertFalse(d.screen(), d.screen().contains("Bistro Söder"));
            System.setProperty("melnelio.api", api);
            d.tap("Försök igen").await();
            String s = d.screen();
            assertFalse(s, s.contains("Försök igen"));
            int bistro = s.indexOf("Bistro Söder"), kafe = s.indexOf("Kafé Norr"), ankan = s.indexOf("Ankans Kök");
            // Open restaurants come first. Ankans Kök, closed, is last and is the only row showing
            // "Stängt".
            assertTrue(s, bistro >= 0 && bistro < kafe && kafe < ankan);
            assertTrue(s, s.substring(ankan).contains("row_restaurant__open_state: Stängt"));
            assertFalse(s, s.substring(0, ankan).contains("Stängt"));

            System.setProperty("melnelio.api", FAILING);
            // A refresh that fails brings back the retry button.
            d.menu("action_refresh").await();
            assertTrue(d.screen(), d.screen().contains("Försök igen"));
            System.setProperty("melnelio.api", api);

            // "Change city" returns to the splash screen's picker, and the new city's list
            // replaces the old one.
            d.menu("action_change_city").await();
            assertEquals("SplashActivity", top(d));
            d.tap("Göteborg").await();
            assertEquals("Göteborg", d.current().getTitle().toString());
            assertTrue(d.screen(), d.screen().contains("Hamnkrogen"));
            assertFalse(d.screen(), d.screen().contains("Bistro Söder"));
        }
    }

    @Test
    public void storeAfterTodaysClosingTimeIsClosedForTodayNotOpeningSoon() {
        TimeZone zone = TimeZone.getDefault();
        // Minutes since UTC midnight; for example 570 at 09:30 UTC.
        long utcMinutes = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset is (720 − 570) minutes = 150 min, so local time is 12:00. The offset is
        // negative when UTC is past noon, e.g. −480 min at 20:00 UTC.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 60 - utcMinutes) * 60000, "noon")); // it is 12:00 here
        try {
            JsonArray week = new JsonArray();
            for (int i = 0; i < 7; i++) {
                // Each day is open 00:00–06:00, so at noon today's hours are over.
                week.add(new JsonParser().parse("{\"open\":true,\"start\":\"00:00\",\"end\":\"06:00\"}"));
            }
            JsonObject store = new JsonObject();
            store.add("open_hours", week);
            assertEquals(Restaurant.OPEN_STATE.CLOSED_FOR_TODAY, new Restaurant(store).getOpenHours().state);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void missingProfileIsFetchedAtStartAndARefusalLogsOut() {
        try (Device d = Flows.startInStockholm()) {
            Flows.register(d, "Eva", "Lind", "eva@example.se", "0709876543");
            // Removing the cached profile makes the next start fetch it from the server.
            app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("device_profile").commit();
            restart(d);
            d.time(3).menu("up").tap("Mitt konto").await();
            assertTrue(d.screen(), d.screen().contains("Eva"));

            app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("device_profile").commit();
            AccountManager am = AccountManager.get(app());
            Account account = am.getAccountsByType("se.melnelio.device")[0];
            // A wrong access token makes the profile fetch be refused, which logs the user out and
            // puts "Logga in" back in the drawer.
            am.setUserData(account, "access_token", "wrong");
            restart(d);
            assertFalse(AccountFactory.isLoggedIn(app()));
            d.time(3).menu("up");
            assertTrue(d.screen(), d.screen().contains("Logga in"));
        }
    }

    @Test
    public void profileFetchNetworkErrorOffersRetryOrCancel() {
        try (Device d = Flows.startInStockholm()) {
            Flows.register(d, "Eva", "Lind", "eva@example.se", "0709876543");
            String api = System.getProperty("melnelio.api");
            System.setProperty("melnelio.api", FAILING);
            app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("device_profile").commit();
            restart(d);
            // The failed profile fetch shows a dialog with OK and Avbryt. OK retries and, while
            // the API still fails, shows the dialog again.
            assertTrue(d.screen(), d.screen().contains("Avbryt"));
            d.tap("OK").await();
            assertTrue(d.screen(), d.screen().contains("Avbryt"));
            System.setProperty("melnelio.api", api);
            d.tap("OK").await();
            // Once the API is restored, the retry stores the profile.
            assertTrue(AccountFactory.getProfile(app()) != null);

            System.setProperty("melnelio.api", FAILING);
            app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("device_profile").commit();
            restart(d);
            // Cancel closes the app, leaving no activity.
            d.tap("Avbryt");
            assertNull(d.screen(), d.current());
        }
    }

    @Test
    public void drawerLeadsToEveryScreenAndPendingOrders() {
        try (Device d = new Device()) {
            // Stores one reserved order for Hamnkrogen, so the drawer lists it under pending
            // orders; "history" is itself a JSON string.
            app().getSharedPreferences("order", Context.MODE_PRIVATE).edit().putString("orders",
                    "[{\"order_id\":\"o-1\",\"store_id\":\"201\",\"store_name\":\"Hamnkrogen\",\"state\":\"Reserved\","
                            + "\"products\":[],\"history\":\"[]\",\"order_total\":0}]").commit();
            d.start().await().time(3).tap("Stockholm").await();
            String[][] entries = {{"Kvitton", "ReceiptsActivity"}, {"Värdekort", "VouchersActivity"},
                    {"Logga in", "RegistrationActivity"}, {"Hamnkrogen", "OrderActivity"}};
            // Each drawer entry must open its screen, and back must return to MainActivity.
            for (String[] e : entries) {
                d.menu("up").tap(e[0]).await();
                assertEquals(d.screen(), e[1], top(d));
                d.back();
                assertEquals("MainActivity", top(d));
            }
            Flows.register(d, "Eva", "Lind", "eva@example.se", "0709876543");
            // Once registered, the drawer no longer offers "Logga in".
            d.menu("up");
            assertFalse(d.screen(), d.screen().contains("Logga in"));
            d.tap("Mitt konto").await();
            assertTrue(d.screen(), d.screen().contains("Ditt myMeals konto"));
            d.menu("up").tap("Restauranger").await();
            assertTrue(d.screen(), d.screen().contains("Bistro Söder"));
        }
    }
}
