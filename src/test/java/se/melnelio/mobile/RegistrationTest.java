package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dd.processbutton.iml.ActionProcessButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import devicehost.Device;
import se.melnelio.mobile.activities.RegistrationActivity;
import se.melnelio.mobile.factories.AccountFactory;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** From the main screen: the registration's intro and the payment SDK's step, up to the form. */
    private static Device form(Device d) {
        return d.menu("up").tap("Logga in").tap("Fortsätt").type("edit", "0701234567").tap("Godkänn").await();
    }

    private static boolean loggedIn() {
        return AccountFactory.isLoggedIn(RuntimeEnvironment.getApplication());
    }

    private static int progress(Device d, int id) {
        return ((ActionProcessButton) d.current().findViewById(id)).getProgress();
    }

    /** The dialog with this title is open; its OK ends the registration with RESULT_CANCELED. */
    private static void okEndsRegistration(Device d, String title, String message) {
        String screen = d.screen();
        assertTrue(screen, screen.contains(title) && screen.contains(message));
        Activity registration = d.current();
        d.tap("OK");
        assertTrue(registration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(registration).getResultCode());
        assertEquals("MainActivity", d.current().getClass().getSimpleName());
        assertFalse(loggedIn());
    }

    @Test
    public void newUserRegistersAndTheAccountShowsNameTelephoneAndEmail() {
        try (Device d = Flows.startInStockholm()) {
            Flows.register(d, "Eva", "Ek", "eva@example.se", "0701234567");
            assertTrue(loggedIn());
            d.menu("up").tap("Mitt konto").await();
            String screen = d.screen();
            assertTrue(screen, screen.contains("fragment_user_account__full_name: Eva Ek"));
            assertTrue(screen, screen.contains("fragment_user_account__telephone: 070-123 45 67"));
            assertTrue(screen, screen.contains("fragment_user_account__email: eva@example.se"));
        }
    }

    @Test
    public void emptyEmailOrShortPasswordShowsItsMessageAndSendsNothing() {
        try (Device d = form(Flows.startInStockholm())) {
            d.type("fragment_register_or_login__password", "hemligt2").tap("Skapa konto").await();
            String screen = d.screen();
            assertTrue(screen, screen.contains("toast: Du måste fylla i din e-postadress"));
            d.type("fragment_register_or_login__email", "eva@example.se")
                    .type("fragment_register_or_login__password", "12345").tap("Skapa konto").await();
            screen = d.screen();
            assertTrue(screen, screen.contains("toast: Lösenordet måste vara minst 6 tecken"));
            assertTrue(screen, screen.contains("fragment_register_or_login__continue: Skapa konto"));
            assertEquals(0, progress(d, R.id.fragment_register_or_login__continue));
            assertFalse(loggedIn());
        }
    }

    @Test
    public void takenEmailOffersLoginWhereAWrongPasswordFailsAndTheRightOneLogsIn() {
        try (Device d = form(Flows.startInStockholm())) {
            d.type("fragment_register_or_login__email", "anna@example.se")
                    .type("fragment_register_or_login__password", "hemligt2").tap("Skapa konto").await();
            assertTrue(d.screen(), d.screen().contains("Du har redan ett konto"));
            d.tap("OK");
            String screen = d.screen();
            assertTrue(screen, screen.contains("fragment_register_or_login__login_email: [anna@example.se]"));
            assertFalse(screen, screen.contains("fragment_register_or_login__continue"));

            d.type("fragment_register_or_login__login_password", "fel123").tap("fragment_register_or_login__login").await();
            assertEquals(-1, progress(d, R.id.fragment_register_or_login__login));
            assertFalse(d.screen(), d.screen().contains("dialog:"));
            assertFalse(loggedIn());

            d.type("fragment_register_or_login__login_password", "hemligt1").tap("fragment_register_or_login__login").await();
            assertTrue(d.screen(), d.screen().contains("Välkommen!"));
            assertTrue(loggedIn());
        }
    }

    @Test
    public void blockedEmailAndMissingTokenEndRegisterAndLoginWithTheirDialogs() throws Exception {
        Field token = RegistrationActivity.class.getDeclaredField("userToken");
        token.setAccessible(true);
        try (Device d = Flows.startInStockholm()) {
            form(d).type("fragment_register_or_login__email", "blocked@example.se")
                    .type("fragment_register_or_login__password", "hemligt2").tap("Skapa konto").await();
            okEndsRegistration(d, "Telefonnummer blockerat", "blockerat i Matappen");

            form(d).tap("fragment_register_or_login__to_login")
                    .type("fragment_register_or_login__login_email", "blocked@example.se")
                    .type("fragment_register_or_login__login_password", "hemligt2").tap("fragment_register_or_login__login").await();
            okEndsRegistration(d, "Telefonnummer blockerat", "blockerat i Matappen");

            form(d);
            token.set(null, null); // the SDK stand-in always gives one
            d.type("fragment_register_or_login__email", "eva@example.se")
                    .type("fragment_register_or_login__password", "hemligt2").tap("Skapa konto").await();
            okEndsRegistration(d, "Ett fel inträffade", "Du måste tyvärr genomföra registreringen igen");

            form(d);
            token.set(null, null);
            d.tap("fragment_register_or_login__to_login")
                    .type("fragment_register_or_login__login_email", "anna@example.se")
                    .type("fragment_register_or_login__login_password", "hemligt1").tap("fragment_register_or_login__login").await();
            okEndsRegistration(d, "Ett fel inträffade", "Du måste tyvärr genomföra registreringen igen");
        }
    }

    @Test
    public void accountEnablesCardPaymentThenOpensItsSettingsValueCardsAndLogsOut() {
        try (Device d = Flows.startInStockholm()) {
            Flows.register(d, "Eva", "Ek", "eva@example.se", "0701234567");
            Flows.enableCardPayment(d);
            String sdkToken = RegistrationActivity.getUserToken();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse("stored credentials or profile in the log: " + item.msg,
                        item.msg.contains("payment_credential_id") || item.msg.contains("\"telephone\""));
            }
            d.tap("Inställningar kort/faktura");
            assertEquals("com.klarna.ondemand.PreferencesActivity", d.current().getClass().getName());
            assertEquals(sdkToken, d.current().getIntent().getStringExtra("userToken"));

            d.back().tap("Värdekort").await();
            assertEquals("VouchersActivity", d.current().getClass().getSimpleName());

            d.back().menu("action_logout").tap("OK").await();
            assertEquals("SplashActivity", d.current().getClass().getSimpleName());
            assertFalse(loggedIn());
        }
    }

    @Test
    public void registrationFromCheckoutReturnsOkAndCheckoutShowsPaymentAndDiscount() {
        try (Device d = Flows.startInStockholm()) {
            d.tap("Bistro Söder").await().tap("Meny").tap("Klassisk burgare").tap("Till kassan").await()
                    .tap("Logga in eller skapa konto");
            assertTrue(d.screen(), d.screen().contains("Hej! Vi skickar snart iväg din beställning"));
            d.tap("Fortsätt").type("edit", "0701234567").tap("Godkänn").await()
                    .type("fragment_register_or_login__email", "eva@example.se")
                    .type("fragment_register_or_login__password", "hemligt2").tap("Skapa konto").await();
            Activity registration = d.current();
            d.tap("Fortsätt").await();
            assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
            Activity checkout = d.current();
            assertEquals("CheckoutActivity", checkout.getClass().getSimpleName());
            assertEquals(View.VISIBLE, checkout.findViewById(R.id.activity_checkout__payment__container).getVisibility());
            assertEquals(View.VISIBLE, checkout.findViewById(R.id.activity_checkout__discount__container).getVisibility());
            assertEquals(View.GONE, checkout.findViewById(R.id.activity_checkout__login__container).getVisibility());
        }
    }
}
