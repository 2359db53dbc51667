/*
 * Robolectric tests of value cards: connecting one through the dialog, viewing its balance and
 * transactions, deleting it, and the error for each refused card number. connect() fills the
 * reference field, taps "Koppla kort", waits, and reads the error from the latest dialog's
 * TextInputLayout. The first test logs in a seeded user; the second registers a new one and uses
 * network(false) for the generic error.
 */
package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import devicehost.Device;

@RunWith(RobolectricTestRunner.class)
public class VouchersTest {

    private static String name(Device d) {
        return d.current().getClass().getSimpleName();
    }

    /** Connects a card through the open dialog and returns the reference field's error, if any. */
    private static String connect(Device d, String reference) {
        d.type("view_connect_voucher__reference", reference).tap("Koppla kort").await();
        // The connect view lives in a dialog, so its field is found through the latest dialog
        // rather than the activity. String.valueOf gives "null" when there is no error.
        TextInputLayout layout = ShadowDialog.getLatestDialog().findViewById(R.id.view_connect_voucher__reference_container);
        return String.valueOf(layout.getError());
    }

    @Test
    public void seedUserConnectsACardSeesItsBalanceAndTransactionsAndDeletesIt() {
        TimeZone zone = TimeZone.getDefault();
        // Transaction times are shown in the device's zone, so the zone is fixed here and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try (Device d = Flows.startInStockholm()) {
            // Logs in as the seeded user, who already has the card "Jobbkortet".
            d.menu("up").tap("Logga in").tap("Fortsätt").tap("Godkänn").await()
                    .tap("Har du redan ett konto? Logga in")
                    .type("fragment_register_or_login__login_email", "anna@example.se")
                    .type("fragment_register_or_login__login_password", "hemligt1")
                    .tap("Logga in").await().tap("Fortsätt").await();
            d.menu("up").tap("Värdekort").await();
            assertTrue(d.screen(), d.screen().contains("row_voucher__name: Jobbkortet"));

            d.tap("Koppla värdekort").type("view_connect_voucher__name", "Lunch");
            connect(d, "6001000001");
            String s = d.screen();
            // A successful connect closes the dialog and lists the card with its name and number.
            assertFalse(s, s.contains("dialog:"));
            assertTrue(s, s.contains("row_voucher__name: Lunch\nrow_voucher__card: 6001000001"));

            d.tap("Lunch").await();
            assertEquals("VoucherActivity", name(d));
            s = d.screen();
            assertTrue(s, s.contains("activity_voucher__balance: 500,00 kr"));
            assertTrue(s, s.contains("activity_voucher__restaurant: Bistro Söder"));
            assertTrue(s, s.contains("row_transaction__amount: 600,00 kr"));
            assertTrue(s, s.contains("row_transaction__amount: -100,00 kr"));
            assertTrue("UTC 11:45 in Swedish winter time: " + s, s.contains("row_transaction__date: 2024-03-01 12:45"));

            // Deletion asks for confirmation, then returns to the list where only the other card
            // remains.
            d.menu("action_voucher_delete").tap("Radera").await();
            assertEquals("VouchersActivity", name(d));
            assertFalse(d.screen(), d.screen().contains("Lunch"));
            assertTrue(d.screen(), d.screen().contains("Jobbkortet"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void unknownCardCardOfAnotherUserAndTooManyTriesEachShowTheirError() {
        try (Device d = Flows.startInStockholm()) {
            Flows.register(d, "Test", "Person", "kort@example.se", "0709999999");
            d.menu("up").tap("Värdekort").await().tap("Koppla värdekort").type("view_connect_voucher__name", "Lunch");
            d.network(false);
            // With the network off, the generic error is shown; once it is back, the same unknown
            // number gets the specific error.
            assertEquals("Ett fel inträffade, försök igen", connect(d, "6009999999"));
            d.network(true);
            assertEquals("Kortnumret är ej giltigt", connect(d, "6009999999"));
            assertEquals("Kortnumret är redan kopplat till en användare i myMeals", connect(d, "6001000003"));
            assertEquals("Kortnumret är ej giltigt", connect(d, "6009999998"));
            // the fourth try after three failures is refused, even for a free card
            assertTrue(connect(d, "6001000001").startsWith("Du har gjort för många upprepade försök"));
            // None of the attempts connected a card, so the list stays empty.
            assertTrue(d.screen(), d.screen().contains("Du har inga värdekort"));
        }
    }
}
