package se.melnelio.mobile;

import devicehost.Device;

/**
 * Steps that many tests share, taken through the app's screens on the device stand-in.
 */
public final class Flows {

    /** A first start: logo, city picker, Stockholm's restaurant list. */
    public static Device startInStockholm() {
        return new Device().start().await().time(3).tap("Stockholm").await();
    }

    /** From the main screen: registers a new user through the payment SDK's token. */
    public static void register(Device d, String first, String last, String email, String telephone) {
        d.menu("up").tap("Logga in").tap("Fortsätt")
                .type("edit", telephone).tap("Godkänn").await()
                .type("fragment_register_or_login__first_name", first)
                .type("fragment_register_or_login__last_name", last)
                .type("fragment_register_or_login__email", email)
                .type("fragment_register_or_login__password", "hemligt2")
                .tap("Skapa konto").await()
                .tap("Fortsätt");
    }

    /** From the main screen: opens the account and enables card payment with a new user token. */
    public static void enableCardPayment(Device d) {
        d.menu("up").tap("Mitt konto").await()
                .tap("Aktivera kort/faktura").tap("Fortsätt").tap("Godkänn").await()
                .tap("Fortsätt").await();
    }
}
