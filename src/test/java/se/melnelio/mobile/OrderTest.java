package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devicehost.Device;
import se.melnelio.mobile.factories.OrderFactory;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /** A new user orders one "Klassisk burgare" (129 kr) at Bistro Söder, paid in the store. */
    private static Device orderBurger() {
        Device d = Flows.startInStockholm();
        Flows.register(d, "Test", "Person", "order@example.se", "0709999999");
        d.tap("Bistro Söder").await().tap("Meny").tap("Klassisk burgare").tap("Till kassan").await()
                .tap("activity_checkout__payment__title").tap("Betala i butik").tap("Beställ").await();
        assertEquals("OrderActivity", d.current().getClass().getSimpleName());
        return d;
    }

    private static String name(Device d) {
        return d.current().getClass().getSimpleName();
    }

    @Test
    public void orderScreenPollsUntilAcceptedThenDeliveredAndDropsThePendingOrder() {
        try (Device d = orderBurger()) {
            String s = d.screen();
            assertTrue(s, s.contains("row_order_item__name: Klassisk burgare"));
            assertTrue(s, s.contains("activity_order__total_sum: 129kr"));
            assertTrue(s, s.contains("activity_order__prepaid: Ej betald"));
            assertEquals(1, OrderFactory.getPendingOrders().size());

            d.restaurant("Accepted", "15");
            d.time(9);
            assertFalse(d.screen(), d.screen().contains("activity_order__order_code"));
            d.time(1);
            s = d.screen();
            assertTrue(s, s.matches("(?s).*activity_order__order_code: #\\d+.*"));
            assertTrue(s, s.contains("(om 15 min)"));

            d.restaurant("Delivered", null);
            d.time(10);
            s = d.screen();
            assertTrue(s, s.contains("Levererad"));
            assertFalse(s, s.contains("activity_order__order_code"));
            assertTrue(OrderFactory.getPendingOrders().isEmpty());

            d.back();
            assertEquals("MainActivity", name(d));
            assertFalse(d.screen(), d.screen().contains("stack: MainActivity >"));
            d.menu("up");
            assertTrue(d.screen(), d.screen().contains("Kvitton"));
            assertFalse(d.screen(), d.screen().contains("Pågående beställningar"));
        }
    }

    @Test
    public void cancelledOrderShowsTheRestaurantsReason() {
        try (Device d = orderBurger()) {
            d.restaurant("Cancelled", "Slut på bröd");
            d.time(10);
            String s = d.screen();
            assertTrue(s, s.matches("(?s).*activity_order__status_message: Din beställning har avbrutits\\..*Slut på bröd.*"));
            assertTrue(OrderFactory.getPendingOrders().isEmpty());
        }
    }

    @Test
    public void receiptsListDeliveredOrdersAndOpenOneAsADeliveredOrder() {
        try (Device d = orderBurger()) {
            d.restaurant("Accepted", "15");
            d.restaurant("Delivered", null);
            d.back().menu("up").tap("Kvitton").await();
            String s = d.screen();
            assertTrue(s, s.contains("row_receipt__restaurant: Bistro Söder"));
            assertTrue(s, s.matches("(?s).*row_receipt__time: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}\n.*"));
            assertTrue(s, s.contains("row_receipt__price: 129 kr"));

            d.tap("Bistro Söder").await();
            assertEquals("OrderActivity", name(d));
            assertTrue(d.screen(), d.screen().contains("Levererad"));
            assertTrue(d.screen(), d.screen().contains("row_order_item__name: Klassisk burgare"));
            d.back();
            assertEquals("ReceiptsActivity", name(d));
        }
    }
}
