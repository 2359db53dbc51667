package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devicehost.Device;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsLogoThenCityPickerThenTheCitysRestaurants() {
        try (Device d = new Device().start().await()) {
            assertTrue(d.screen(), d.screen().contains("myMeals"));
            d.time(3);
            assertTrue(d.screen(), d.screen().contains("Göteborg"));
            d.tap("Stockholm").await();
            assertEquals("MainActivity", d.current().getClass().getSimpleName());
            assertTrue(d.screen(), d.screen().contains("Bistro Söder"));
        }
    }
}
