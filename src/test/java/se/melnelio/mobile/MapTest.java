package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import devicehost.Device;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void mapShowsOneMarkerPerStoreAndItsInfoWindowOpensTheRestaurant() {
        try (Device d = Flows.startInStockholm()) {
            d.tap("Karta").await();
            String map = d.screen();
            assertFalse(map, map.contains("activity_restaurants__map_button"));
            for (String store : new String[] {"Ankans Kök", "Bistro Söder", "Kafé Norr"}) {
                assertEquals(map, 1, count(map, ": " + store + "\n"));
            }
            assertFalse(map, map.contains("Hamnkrogen"));

            d.tap("Kafé Norr").await();
            assertEquals("RestaurantActivity", d.current().getClass().getSimpleName());
            assertTrue(d.screen(), d.screen().contains("activity_restaurant__name: Kafé Norr"));

            d.back().back();
            assertEquals("MainActivity", d.current().getClass().getSimpleName());
            assertTrue(d.screen(), d.screen().contains("activity_restaurants__map_button: Karta"));
        }
    }

    @Test
    public void listRowsShowTheDistanceOnlyWithAPosition() {
        try (Device d = Flows.startInStockholm()) {
            assertFalse(d.screen(), d.screen().contains("row_restaurant__distance"));
        }
        try (Device d = new Device().location(59.33, 18.06)) {
            d.start().await().time(3).tap("Stockholm").await();
            Matcher m = Pattern.compile("row_restaurant__distance: (.*)").matcher(d.screen());
            assertTrue(d.screen(), m.find());
            assertTrue(m.group(1), m.group(1).matches("[0-9.,]+ km|< ?[0-9]+ m|[0-9]+ m"));
        }
    }
}
