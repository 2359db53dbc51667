/*
 * Robolectric tests that drive the app through a devicehost Device, covering the menu, the cart,
 * checkout and the server's order refusals. The Device finds views by visible text or by
 * resource-id name, and screen() dumps them as "id: text" lines for substring checks. The helpers
 * read a TextView by id name, set up a registered user with card payment at Bistro Söder's menu,
 * apply a discount code through its dialog and read that dialog's error. Orders are counted
 * through OrderFactory.getPendingOrders, and try-with-resources closes each Device.
 */
package se.melnelio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import devicehost.Device;
import se.melnelio.mobile.factories.OrderFactory;

/** Menu, cart and checkout (with its answer codes), through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /** Week-menu dishes of Bistro Söder, Monday first (seed.json). */
    private static final String[] DISHES = {"Köttbullar", "Fiskgratäng", "Kycklinggryta", "Ärtsoppa", "Laxfilé", "Lasagne", "Söndagsstek"};
    /**
     * Prices in kr, by the same index as DISHES, so DISH_PRICES[i] is what DISHES[i] adds to the
     * cart.
     */
    private static final int[] DISH_PRICES = {105, 105, 105, 95, 115, 105, 125};

    /**
     * Resolves the id name against the current activity's package with getIdentifier, so callers
     * pass plain names such as "activity_restaurant__cart_value" instead of R fields.
     */
    private static String text(Device d, String id) {
        Activity a = d.current();
        return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText().toString();
    }

    private static String name(Device d) {
        return d.current().getClass().getSimpleName();
    }

    /** A new user with card payment, at Bistro Söder's menu. */
    private static Device loggedInWithCardAtBistro() {
        Device d = Flows.startInStockholm();
        Flows.register(d, "Test", "Testsson", "test@example.se", "0701112233");
        Flows.enableCardPayment(d);
        // After the user registers and adds a card, the drawer's "Restauranger" entry leads back
        // to the restaurant list before the restaurant is picked.
        d.menu("up").tap("Restauranger").await();
        return d.tap("Bistro Söder").await().tap("Meny");
    }

    /**
     * Opens the discount dialog from checkout, types the code, saves and waits, so the server's
     * answer is in place before the caller reads the title or the error.
     */
    private static void discount(Device d, String code) {
        d.tap("activity_checkout__discount__container").type("view_discount__code", code).tap("view_discount__save").await();
    }

    private static String discountError(Device d) {
        // Finds the discount dialog by its fragment tag "tag". String.valueOf turns a null error
        // into the text "null", so an unexpected success shows up as a readable mismatch.
        DialogFragment f = (DialogFragment) ((FragmentActivity) d.current()).getSupportFragmentManager().findFragmentByTag("tag");
        return String.valueOf(((TextInputLayout) f.getDialog().findViewById(R.id.view_discount__code_container)).getError());
    }

    /**
     * Opens the payment picker and chooses an option by its visible label; the checkout's payment
     * title then reflects the choice.
     */
    private static void pay(Device d, String method) {
        d.tap("activity_checkout__payment__container").tap(method);
    }

    @Test
    public void menuShowsCategoriesAddsBuyableProductsAndLeadsToCheckout() {
        try (Device d = Flows.startInStockholm().tap("Bistro Söder").await()) {
            String s = d.tap("Meny").screen();
            // Section headers appear in the dump as "row_section__name: …", which separates the
            // "Burgare" category row from product names.
            assertTrue(s, s.contains("Veckomeny") && s.contains("row_section__name: Burgare") && s.contains("Klassisk burgare"));
            d.tap("Klassisk burgare").tap("Mineralvatten");
            // From the totals asserted in this class, a burger is 129 kr and water 25 kr: 129 + 25
            // = 154.
            assertEquals("154 kr", text(d, "activity_restaurant__cart_value"));

            // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 mod 7 maps
            // Monday (2) to 0 and Sunday (1) to 6, matching DISHES' order.
            int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday = 0
            // (today + 1) % 7 is tomorrow's dish and wraps Sunday (6) to Monday (0). Only today's
            // weekly dish may be bought.
            d.tap("Veckomeny").tap(DISHES[(today + 1) % 7]);
            assertEquals("another day's dish is not for sale", "154 kr", text(d, "activity_restaurant__cart_value"));
            d.tap(DISHES[today]);
            assertEquals((154 + DISH_PRICES[today]) + " kr", text(d, "activity_restaurant__cart_value"));

            // The delivery setting opens a dialog; back() closes it so the checkout button can be
            // tapped.
            s = d.tap("activity_restaurant__delivery_setting").screen();
            assertTrue(s, s.contains("dialog:") && s.contains("Leveranssätt"));
            d.back().tap("activity_restaurant__menu_checkout").await();
            assertEquals("CheckoutActivity", name(d));
        }
    }

    @Test
    public void cartChangesQuantityDeletesEmptiesAndShopsMore() {
        try (Device d = Flows.startInStockholm().tap("Bistro Söder").await().tap("Meny")) {
            // Checkout's "Varukorg" row leads to the cart screen, whose total has two decimals,
            // unlike the menu's "154 kr".
            d.tap("Klassisk burgare").tap("Mineralvatten").tap("Till kassan").await().tap("Varukorg");
            assertEquals("ShoppingCartActivity", name(d));
            assertEquals("154,00 kr", text(d, "activity_shopping_cart__total_value"));

            d.tap("Klassisk burgare");
            assertEquals("ProductDetailsActivity", name(d));
            // "+" raises the burger to 2, so the total is 2 × 129 + 25 = 283. Removing the water
            // then leaves 258.
            d.tap("+").tap("Spara");
            assertEquals("ShoppingCartActivity", name(d));
            assertEquals("283,00 kr", text(d, "activity_shopping_cart__total_value"));
            d.tap("Mineralvatten").tap("Ta bort");
            assertEquals("258,00 kr", text(d, "activity_shopping_cart__total_value"));
            assertFalse(d.screen(), d.screen().contains("Mineralvatten"));

            d.tap("Handla mer");
            assertEquals("RestaurantActivity", name(d));
            // The delete action only shows a confirmation; the cart is emptied, and the app
            // returns to the restaurant, on "OK".
            d.tap("Till kassan").await().tap("Varukorg").menu("action_shopping_cart_delete");
            String s = d.screen();
            assertTrue(s, s.contains("Vill du tömma varukorgen?"));
            assertEquals("it asks first", "ShoppingCartActivity", name(d));
            d.tap("OK");
            assertEquals("RestaurantActivity", name(d));
            d.tap("Till kassan").await();
            assertEquals("0,00 kr", text(d, "activity_RegistrationActivitycheckout__total_sum"));
        }
    }

    @Test
    public void checkoutAsksForAccountThenCreatesAndPaysOrderByCard() {
        try (Device d = Flows.startInStockholm().tap("Bistro Söder").await().tap("Meny")) {
            // A guest may fill a cart and open checkout; only "Beställ" demands an account.
            d.tap("Klassisk burgare").tap("Till kassan").await();
            String s = d.tap("Beställ").screen();
            assertTrue(s, s.contains("toast: Du måste skapa ett konto för att kunna beställa"));
            d.back().back();
            Flows.register(d, "Test", "Testsson", "test@example.se", "0701112233");
            // After registering, the same restaurant is opened again and checkout is reached
            // straight away, using the cart built as a guest.
            d.tap("Bistro Söder").await().tap("Till kassan").await();

            pay(d, "Betala i butik");
            // Choosing "Betala i butik" shows the title "Kontant".
            assertEquals("Kontant", text(d, "activity_checkout__payment__title"));
            pay(d, "Kort/Faktura");
            assertEquals("Kort/Faktura", text(d, "activity_checkout__payment__title"));
            s = d.tap("Leveranstid").screen();
            assertTrue(s, s.contains("dialog:") && s.contains("view_delivery_time__save"));
            // Saving the delivery-time dialog closes it.
            assertFalse(d.tap("Spara").screen().contains("dialog:"));

            // no card yet: the checkout offers to add one through the payment SDK
            s = d.tap("Beställ").screen();
            assertTrue(s, s.contains("Du måste lägga till ett betalkort"));
            // These taps walk the payment SDK's screens to add a card; afterwards the same
            // "Beställ" succeeds.
            d.tap("Fortsätt").tap("Fortsätt").tap("Godkänn").await().tap("Fortsätt").await();
            d.tap("Beställ").await();
            assertEquals("OrderActivity", name(d));
            assertEquals("Betald", text(d, "activity_order__prepaid"));
            // Exactly one order is pending after the paid order.
            assertEquals(1, OrderFactory.getPendingOrders().size());
            s = d.back().menu("up").screen();
            assertTrue(s, s.contains("Pågående beställningar") && s.contains("row_menu_item__title: Bistro Söder"));
        }
    }

    @Test
    public void discountCodesValidUnknownInStoreAndUsedThenSecondOrderRefused() {
        try (Device d = loggedInWithCardAtBistro()) {
            d.tap("Klassisk burgare").tap("Till kassan").await();
            // With the network off, the code lookup fails with the generic error. The dialog stays
            // open, so the next attempts only retype and save.
            d.network(false);
            discount(d, "INGENKOD");
            assertEquals("Ett fel inträffade, försök igen", discountError(d));
            d.network(true);
            d.type("view_discount__code", "INGENKOD").tap("view_discount__save").await();
            assertEquals("Hittade ingen rabattkod: INGENKOD", discountError(d));
            d.type("view_discount__code", "VALKOMMEN").tap("view_discount__save").await();
            assertEquals("Kampanj: VALKOMMEN", text(d, "activity_checkout__discount__title"));
            // VALKOMMEN brings the single burger from 129 kr to 109 kr.
            assertEquals("109,00 kr", text(d, "activity_RegistrationActivitycheckout__total_sum"));

            pay(d, "Betala i butik");
            String s = d.tap("Beställ").screen(); // no await: refused before any request
            assertTrue(s, s.contains("toast: Rabattkoder fungerar endast med kort/faktura betalning"));
            // Waits out any pending work before checking that no order was created and checkout is
            // still shown.
            d.await();
            assertEquals("CheckoutActivity", name(d));
            assertTrue(OrderFactory.getPendingOrders().isEmpty());

            pay(d, "Kort/Faktura");
            d.tap("Beställ").await();
            assertEquals("OrderActivity", name(d));

            // A second order at the same restaurant: the used code is refused, and closing the
            // dialog and ordering anyway is refused for the active order.
            d.back().tap("Bistro Söder").await().tap("Meny").tap("Klassisk burgare").tap("Till kassan").await();
            discount(d, "VALKOMMEN");
            assertEquals("Du har redan använt rabattkoden: VALKOMMEN", discountError(d));
            s = d.tap("Stäng").tap("Beställ").await().screen();
            assertTrue(s, s.contains("toast: Du har redan en beställning aktiv för denna restaurang"));
        }
    }

    @Test
    public void orderRefusalsForProductBoundCodeClosedStoreAndOtherDevice() {
        try (Device d = loggedInWithCardAtBistro()) {
            // 405: a code valid only with Klassisk burgare, then the burgare taken out of the cart
            d.tap("Klassisk burgare").tap("Halloumiburgare").tap("Till kassan").await();
            discount(d, "BURGARE10");
            // The code was accepted while the burger was in the cart. Removing it afterwards
            // leaves a code the server refuses at order time.
            d.tap("Varukorg").tap("Klassisk burgare").tap("Ta bort").tap("Till kassan");
            String s = d.tap("Beställ").await().screen();
            assertTrue(s, s.contains("Rabattkod fel"));
            d.tap("OK");
            // After "OK" the rejected code is dropped from checkout.
            assertEquals("Ingen rabattkod aktiverad", text(d, "activity_checkout__discount__title"));

            // 406: a closed store
            d.back().back().tap("Ankans Kök").await().tap("Meny").tap("Pytt i panna").tap("Till kassan").await();
            // Ankans Kök is closed, so the server refuses the order with a toast.
            s = d.tap("Beställ").await().screen();
            assertTrue(s, s.contains("toast: Restaurangen har stängt."));

            // 409: the order comes from another device than the one logged in
            Settings.Secure.putString(d.current().getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
            // The ANDROID_ID was just changed, so this order comes from a device other than the
            // one that logged in, and the app reports being logged out.
            s = d.tap("Beställ").await().screen();
            assertTrue(s, s.contains("toast: Telefonen har blivit utloggad"));
            // None of the refused attempts left a pending order.
            assertTrue(OrderFactory.getPendingOrders().isEmpty());
        }
    }
}
