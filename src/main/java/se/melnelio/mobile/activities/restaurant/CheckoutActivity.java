/*
 * Runs the checkout screen for the restaurant cart: it lists the cart rows, lets the user pick a
 * payment method, timing and discount through dialogs, and submits the order. Submitting is a
 * two-step chain: create_order is sent first, and only a 200 reply leads to pay_order with the
 * order built from that reply's payload. A successful payment resets the cart, records a pending
 * order and opens the order screen; other reply codes close the progress dialog, show a message
 * and mostly report to Sentry. The activity observes the cart only between onResume and onPause,
 * and each cart change re-renders the screen through refreshView and loadCart.
 */
package se.melnelio.mobile.activities.restaurant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.klarna.ondemand.OriginProof;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.activities.RegistrationActivity;
import se.melnelio.mobile.dialog.DeliveryTimeDialog;
import se.melnelio.mobile.dialog.DiscountDialog;
import se.melnelio.mobile.dialog.PaymentProcessorDialog;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.OrderFactory;
import se.melnelio.mobile.factories.PaymentCredentialFactory;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.Order;
import se.melnelio.mobile.objects.PaymentCredential;
import se.melnelio.mobile.objects.Product;
import se.melnelio.mobile.objects.ShoppingCart;
import se.melnelio.mobile.tools.MelnelioTracker;
import se.melnelio.mobile.tools.TextUtil;

public class CheckoutActivity extends GenericActivity implements Observer{

    /**
     * Request code for the login/registration screen; onActivityResult reloads the cart only for
     * results carrying this code.
     */
    private static final int REGISTRATION_REQUEST_CODE = 1338;
    /**
     * Both delivery fields are sent with every create_order call, and this class never reassigns
     * them, so every order goes out with these initial values.
     */
    private Order.DELIVERY_TYPE delivery_type = Order.DELIVERY_TYPE.TAKE_AWAY;
    private Order.DELIVERY_TIME_TYPE delivery_time_type = Order.DELIVERY_TIME_TYPE.DIRECT;

    private RelativeLayout mProceed;
    private TextView payment_description;
    private TextView payment_title;
    private TextView discount_description;
    private TextView discount_title;

    /**
     * Cart fetched once in onCreate; onResume finishes the activity when it is null, and the
     * observer is attached to this same reference. Other methods fetch the cart again from the
     * factory instead of using this field.
     */
    private ShoppingCart mShoppingCart;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        if(getSupportActionBar() != null ){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This must run before any listener or lifecycle method reads mShoppingCart, which is why
        // it comes first after the layout is set.
        mShoppingCart = ShoppingCartFactory.cartForRestaurant(this);



        final Button to_cart = (Button) findViewById(R.id.activity_checkout__cart);
        to_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheckoutActivity.this , ShoppingCartActivity.class);
                startActivity(intent);
                // finish() removes checkout from the back stack, so backing out of the cart screen
                // does not return here.
                finish();
            }
        });

        RelativeLayout login= (RelativeLayout) findViewById(R.id.activity_checkout__login__container);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckoutActivity.this ,RegistrationActivity.class);
                intent.putExtra("checkout" , true);
                // Started for a result so that onActivityResult can reload the cart and switch the
                // visible sections once the user has logged in.
                startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
            }
        });
        RelativeLayout payment = (RelativeLayout) findViewById(R.id.activity_checkout__payment__container);
        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentProcessorDialog processorDialog = new PaymentProcessorDialog();
                processorDialog.show(getSupportFragmentManager() , "payment");
            }
        });

        RelativeLayout time_type = (RelativeLayout) findViewById(R.id.activity_checkout__time_type__container);
        time_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built from the restaurant's raw opening hours, so it needs a
                // non-null cart with a restaurant.
                DeliveryTimeDialog.getInstance(mShoppingCart.getRestaurant().getOpenHoursRaw()).show(getSupportFragmentManager(), "time");
            }
        });
        RelativeLayout delivery = (RelativeLayout) findViewById(R.id.activity_checkout__delivery__container);
        delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        RelativeLayout discount = (RelativeLayout) findViewById(R.id.activity_checkout__discount__container);
        discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscountDialog discountDialog = new DiscountDialog();
                discountDialog.show(getSupportFragmentManager() , "tag");
            }
        });
        mProceed= (RelativeLayout) findViewById(R.id.activity_checkout__proceed);

        // Checks run in a fixed order, each stopping with its own message: login, a chosen payment
        // processor, a stored credential for that processor, then whether the discount is allowed
        // with it. Only after all of these pass is the order sent.
        mProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!AccountFactory.isLoggedIn(CheckoutActivity.this)) {

                    Toast.makeText(CheckoutActivity.this, "Du måste skapa ett konto för att kunna beställa", Toast.LENGTH_LONG).show();
                } else if (mShoppingCart.getPaymentProcessor() == null) {

                    Toast.makeText(CheckoutActivity.this, "Du måste välja ett betalsätt", Toast.LENGTH_LONG).show();
                } else {

                    // The cart is fetched again from the factory here rather than taken from
                    // mShoppingCart, and a null cart ends the click with no message.
                    final ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(view.getContext());

                    if (cart != null) {
                        // A credential is looked up for the cart's selected processor; when there
                        // is none, the user is offered registration instead of an order.
                        final PaymentCredential credential = PaymentCredentialFactory.getCredentialByProcessor(view.getContext(), cart.getPaymentProcessor());
                        if (credential == null) {


                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CheckoutActivity.this);
                            alertBuilder.setMessage("Du måste lägga till ett betalkort eller address för faktura")
                                    .setTitle("Regsistrera betalkort")
                                    .setPositiveButton("Fortsätt", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Unlike the login row, this opens registration
                                            // without a result, so the screen is refreshed by
                                            // onResume when the user returns, not by
                                            // onActivityResult.
                                            Intent intent = new Intent(CheckoutActivity.this, RegistrationActivity.class);
                                            intent.putExtra("checkout", true);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.show();

                        } else {
                            // A discount is accepted only with the KLARNA processor; for example,
                            // a cart with a discount and IN_STORE payment stops here with a toast
                            // and no network call.
                            if (cart.hasDiscount() && cart.getPaymentProcessor() != PaymentCredential.PAYMENT_PROCESSOR.KLARNA) {

                                Toast.makeText(CheckoutActivity.this, "Rabattkoder fungerar endast med kort/faktura betalning", Toast.LENGTH_LONG).show();
                            } else {

                                // The progress dialog cannot be cancelled by the user, so every
                                // branch of both callbacks below has to dismiss it.
                                final ProgressDialog dialog = ProgressDialog.show(CheckoutActivity.this, "Laddar..", "Vänta", false);
                                DataSource.create_order(CheckoutActivity.this, cart, delivery_time_type, delivery_type, new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(final Exception e, final JsonObject result) {
                                        // On a transport error the dialog is closed and the error
                                        // is only logged; the user sees no message.
                                        if (e != null) {
                                            dialog.dismiss();
                                            Log.e("TAG", "Error creating order..");
                                        } else {

                                            Log.e("TAG", result.toString());

                                            // The reply's "code" field chooses the branch;
                                            // "payload" is read only in the 200 case.
                                            switch (result.get("code").getAsInt()) {
                                                case 200:
                                                    // The order comes from the server payload, so the
                                                    // amount passed to the origin proof is the server's
                                                    // total rather than the local cart sum.
                                                    Order order = new Order(result.get("payload").getAsJsonObject());
                                                    String origin_proof = "";
                                                    // The origin proof is computed only for the KLARNA
                                                    // processor, from the order total in "SEK", the
                                                    // credential's stored token and the application
                                                    // context. For other processors the initial value is
                                                    // passed on unchanged.
                                                    if (credential.getProcessor() == PaymentCredential.PAYMENT_PROCESSOR.KLARNA) {


                                                        OriginProof proof = new OriginProof(order.getTotalSum(), "SEK", credential.getMetaData(PaymentCredential.META_DATA.KLARNA_TOKEN), CheckoutActivity.this.getApplicationContext());
                                                        origin_proof = proof.toString();

                                                    }
                                                    // The progress dialog stays open through this second
                                                    // request; the break below runs at once, and the
                                                    // nested callback is what closes the dialog.
                                                    DataSource.pay_order(CheckoutActivity.this, order, credential, origin_proof, new FutureCallback<JsonObject>() {
                                                        @Override
                                                        public void onCompleted(final Exception e, final JsonObject result) {
                                                            if (e != null) {
                                                                dialog.dismiss();
                                                                Log.e("TAG", "Error creating order..");
                                                            } else {
                                                                Log.e("TAG", result.toString());

                                                                // Payment reply codes are handled separately from
                                                                // the order reply codes, so the same number can mean
                                                                // different things here, such as 412.
                                                                switch (result.get("code").getAsInt()) {
                                                                    case 200:


                                                                        dialog.dismiss();
                                                                        // The order is marked reserved and the cart reset
                                                                        // before the order is stored as pending and its
                                                                        // screen is launched. The restaurant for the pending
                                                                        // order is read from the field reference captured in
                                                                        // onCreate.
                                                                        order.setReserved();

                                                                        ShoppingCartFactory.resetCart();

                                                                        OrderFactory.addPendingOrder(CheckoutActivity.this, mShoppingCart.getRestaurant(), order);
                                                                        // The final argument true is passed to
                                                                        // OrderActivity.launch.
                                                                        OrderActivity.launch(order, CheckoutActivity.this, true);

                                                                        break;

                                                                    // For 202 and 406 the dialog is closed and nothing
                                                                    // else happens: no toast and no report.
                                                                    case 202:
                                                                    case 406:
                                                                        dialog.dismiss();
                                                                        break;
                                                                    case 412:
                                                                        dialog.dismiss();

                                                                        Toast.makeText(CheckoutActivity.this, "Betalleverantören kan ej genomföra transaktionen. Vänligen försök igen senare.", Toast.LENGTH_LONG).show();

                                                                        // builder and extra are declared in this case and
                                                                        // reassigned in the default case below. A switch
                                                                        // shares one scope, so moving or deleting this case
                                                                        // means declaring them in default instead.
                                                                        Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder();
                                                                        builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                                        builder.setMessage("Betalning misslyckades");

                                                                        Map<String, String> extra = new HashMap<String, String>();
                                                                        // The report carries the credential id and processor
                                                                        // name, not the order or cart contents.
                                                                        extra.put("payment_credential_id", credential.getId());
                                                                        extra.put("processor", credential.getProcessor().toString());
                                                                        builder.setExtra(extra);
                                                                        Sentry.captureEvent(builder);


                                                                        break;
                                                                    default:
                                                                        dialog.dismiss();
                                                                        // The numeric reply code is appended to the message
                                                                        // so that unexpected codes are visible to the user.
                                                                        Toast.makeText(CheckoutActivity.this, "Betalning misslyckades:" + result.get("code").getAsInt(), Toast.LENGTH_LONG).show();

                                                                        builder = new Sentry.SentryEventBuilder();
                                                                        builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                                        builder.setMessage("Betalning misslyckades");

                                                                        extra = new HashMap<String, String>();
                                                                        extra.put("payment_credential_id", credential.getId());
                                                                        extra.put("processor", credential.getProcessor().toString());
                                                                        builder.setExtra(extra);
                                                                        Sentry.captureEvent(builder);
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                    });

                                                    break;
                                                // For a 403 the user is told an order is already
                                                // active for this restaurant, and the restaurant
                                                // name and store id are reported.
                                                case 403:

                                                    dialog.dismiss();

                                                    Toast.makeText(CheckoutActivity.this, "Du har redan en beställning aktiv för denna restaurang", Toast.LENGTH_LONG).show();

                                                    // As in the payment switch, builder and extra are
                                                    // declared here and reused by the 404 and default
                                                    // cases through the shared switch scope.
                                                    Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder();
                                                    builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                    builder.setMessage("Customer already has a pending order");

                                                    Map<String, String> extra = new HashMap<String, String>();
                                                    extra.put("restaurant", mShoppingCart.getRestaurant().getName());
                                                    extra.put("store_id", mShoppingCart.getRestaurantId());

                                                    builder.setExtra(extra);
                                                    Sentry.captureEvent(builder);
                                                    break;
                                                case 404:
                                                    dialog.dismiss();
                                                    Toast.makeText(CheckoutActivity.this, "En eller flera produkter går inte att beställa.", Toast.LENGTH_LONG).show();
                                                    builder = new Sentry.SentryEventBuilder();
                                                    builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                    builder.setMessage("Some of the products are invalid");
                                                    extra = new HashMap<String, String>();
                                                    extra.put("restaurant", mShoppingCart.getRestaurant().getName());
                                                    extra.put("store_id", mShoppingCart.getRestaurantId());
                                                    // The item list is reported through its toString
                                                    // form, together with the restaurant, so the
                                                    // rejected products can be identified.
                                                    extra.put("products", mShoppingCart.getItems().toString());
                                                    builder.setExtra(extra);
                                                    Sentry.captureEvent(builder);

                                                    break;
                                                // A 405 removes the discount from the cart and asks
                                                // the user to enter the code again; it sends no
                                                // Sentry report.
                                                case 405:

                                                    // This local cart shadows the one captured from the
                                                    // enclosing click handler and is fetched fresh from
                                                    // the factory.
                                                    ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(CheckoutActivity.this);
                                                    if (cart != null) {
                                                        cart.removeDiscount();
                                                    }
                                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CheckoutActivity.this);
                                                    alertBuilder.setMessage("Rabattkoden du angivit är ej giltig för de produkter du valt. Försök igen genom att fylla i rabattkoden på nytt.")
                                                            .setTitle("Rabattkod fel")
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(final DialogInterface dialog, final int id) {
                                                                    // This dialog parameter shadows the progress dialog,
                                                                    // so it closes only the alert; the progress dialog
                                                                    // is closed right after the alert is shown.
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    AlertDialog alertDialog = alertBuilder.create();
                                                    alertDialog.show();
                                                    dialog.dismiss();

                                                    break;

                                                case 406:
                                                    dialog.dismiss();
                                                    Toast.makeText(CheckoutActivity.this, "Restaurangen har stängt.", Toast.LENGTH_LONG).show();

                                                    // A closed restaurant is reported at WARNING level,
                                                    // unlike the other failures here, which are reported
                                                    // as FATAL.
                                                    Sentry.captureMessage("Restaurant has closed", Sentry.SentryEventBuilder.SentryEventLevel.WARNING);

                                                    break;
                                                case 409:
                                                    dialog.dismiss();
                                                    Toast.makeText(CheckoutActivity.this, "Telefonen har blivit utloggad. Logga in igen för att slutföra köpet", Toast.LENGTH_LONG).show();

                                                    // For 409 the user is asked to log in again, but
                                                    // nothing here logs them out or opens the login
                                                    // screen.
                                                    Sentry.captureMessage("Device not in valid state", Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                    break;
                                                case 412:
                                                    dialog.dismiss();
                                                    Toast.makeText(CheckoutActivity.this, "Ett fel inträffade när beställningen behandlades.", Toast.LENGTH_LONG).show();

                                                    // This 412 reply from create_order reports an
                                                    // incorrect order amount, which differs from the
                                                    // meaning of 412 in the payment switch.
                                                    Sentry.captureMessage("Order amount is incorrect", Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                    break;
                                                default:
                                                    dialog.dismiss();
                                                    // The default case covers every order code not
                                                    // listed above and shows that code to the user.
                                                    Toast.makeText(CheckoutActivity.this, "Ett fel inträffade när beställningen behandlades:" + result.get("code").getAsInt(), Toast.LENGTH_LONG).show();

                                                    builder = new Sentry.SentryEventBuilder();
                                                    builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                                    builder.setMessage("Error creating order");

                                                    extra = new HashMap<String, String>();
                                                    extra.put("restaurant", mShoppingCart.getRestaurant().getName());
                                                    extra.put("store_id", mShoppingCart.getRestaurantId());
                                                    extra.put("products", mShoppingCart.getItems().toString());
                                                    // Only this fallback report also includes the raw
                                                    // response, since its code has no known meaning.
                                                    extra.put("response", result.toString());
                                                    builder.setExtra(extra);
                                                    Sentry.captureEvent(builder);
                                                    break;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        payment_title = (TextView) findViewById(R.id.activity_checkout__payment__title);
        payment_description= (TextView) findViewById(R.id.activity_checkout__payment__description);

        discount_title= (TextView) findViewById(R.id.activity_checkout__discount__title);
        discount_description= (TextView) findViewById(R.id.activity_checkout__discount__description);

        // The initial render happens here before onResume; onResume then renders again through
        // refreshView.
        loadCart(this);

        JSONObject props = new JSONObject();
        try {
            // A null cart or restaurant throws inside the try and is caught, so the tracking event
            // below is still sent with whatever properties were added before the failure.
            ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(this);
            props.put("Restaurant Name", cart.getRestaurant().getName());
            props.put("Number Of Cart Items", cart.getNumberOfItems());
            props.put("Cart value", cart.getTotalSum());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The event is sent once per creation of the activity, not again on resume.
        MelnelioTracker.track(getApplicationContext(), "Checkout Page", props);
    }


    // OVERRIDE - WHEN TO REFRESH AND OBSERVERS
    @Override
    protected void onResume() {
        super.onResume();

        // no shopping cart is active - finish()!
        if (mShoppingCart == null) {
            // With no cart there is nothing to check out, so the activity closes before
            // refreshView, which would otherwise dereference the null cart.
            finish();

            // shopping cart is active - load view
        } else {
            // add observer to cart and refresh list
            refreshView();
            // The view is refreshed first and the observer added after, so changes made while
            // paused are still shown when the screen returns.
            mShoppingCart.addObserver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mShoppingCart != null) {
            // Removing the observer here pairs with adding it in onResume, so cart changes reach
            // update only while this screen is in the foreground.
            mShoppingCart.deleteObserver(this);
        }
    }

    /**
     * refreshView sets the payment and discount labels from the cart and then rebuilds the item
     * rows through loadCart, so it requires a non-null mShoppingCart.
     */
    private void refreshView() {

        // Only KLARNA, IN_STORE and UNKNOWN set labels; any other processor value leaves the
        // previous text in place.
        switch (mShoppingCart.getPaymentProcessor()) {
            case KLARNA:
                payment_title.setText("Kort/Faktura");
                payment_description.setText("Betala med kort eller faktura via Klarna");
                break;
            case IN_STORE:
                payment_title.setText("Kontant");
                payment_description.setText("Betala när du får dina varor");
                break;
            case UNKNOWN:
                payment_title.setText("Ej valt");
                payment_description.setText("Klicka för att välja betalsätt");
                break;
        }
        if(mShoppingCart.hasDiscount()){
            discount_title.setText(Html.fromHtml("Kampanj: <strong>" + mShoppingCart.getDiscount().getCode()+ "</strong>"));
            // The discount sum is multiplied by -1 before display, so a stored sum of -20 is shown
            // as 20kr.
            discount_description.setText(Html.fromHtml("Du har fått <strong>" + mShoppingCart.getDiscount().getDiscountSum()*-1 + "kr</strong> i rabatt"));
        }else{
            discount_title.setText("Ingen rabattkod aktiverad");
            discount_description.setText("Klicka för att aktivera rabattkod");
        }

        loadCart(this);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Reloading after a successful registration switches the login row to the
                    // payment and discount rows, because loadCart reads the login state again.
                    loadCart(getApplicationContext());
                    break;
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

    /**
     * loadCart renders the item table, the total and the restaurant name from a cart fetched fresh
     * from the factory, and sets which sections are visible from the login state. With no cart it
     * only clears the table.
     */
    private void loadCart(final Context ctx) {
        final LinearLayout table = (LinearLayout) findViewById(R.id.activity_checkout__table);
        // The table is cleared first because this method runs on every refresh; without this step
        // the rows would be appended again each time.
        table.removeAllViewsInLayout();

        final ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(ctx);

        if (cart != null) {
            ArrayList<CartItem> cartItems = cart.getItems();

            for (CartItem item : cartItems) {

                View v = View.inflate(ctx, R.layout.row_cart_item , null);
                TextView quantity = (TextView) v.findViewById(R.id.row_cart_item__quantity);
                TextView name = (TextView) v.findViewById(R.id.row_cart_item__name);
                TextView description = (TextView) v.findViewById(R.id.row_cart_item__description);
                TextView price = (TextView) v.findViewById(R.id.row_cart_item__price);

                View change =  v.findViewById(R.id.row_cart_item__change);
                // The per-row change control is collapsed to zero width, so rows on this screen
                // cannot be edited.
                change.getLayoutParams().width = 0;

                quantity.setText(item.getQuantity() +"st");
                name.setText(item.getProduct().getName());
                description.setText(item.getProduct().getDescription());
                price.setText(item.getProduct().getPriceHuman());

                table.addView(v);

            }
            // The discount is shown as an extra row built from its product, with blank quantity
            // and description, after all of the cart items.
            if(cart.hasDiscount()){
                Product product = cart.getDiscount().getProduct();
                View v = View.inflate(ctx, R.layout.row_cart_item , null);
                TextView quantity = (TextView) v.findViewById(R.id.row_cart_item__quantity);
                TextView name = (TextView) v.findViewById(R.id.row_cart_item__name);
                TextView description = (TextView) v.findViewById(R.id.row_cart_item__description);
                TextView price = (TextView) v.findViewById(R.id.row_cart_item__price);

                quantity.setText("   ");
                name.setText(product.getName());
                description.setText("");
                price.setText(product.getPriceHuman());

                table.addView(v);
            }

            TextView cart_sum = (TextView) findViewById(R.id.activity_RegistrationActivitycheckout__total_sum);
            // The total is scaled by 100 before formatting, so a total of 89 is passed as 8900.
            cart_sum.setText(TextUtil.parsePriceWithDecimals(cart.getTotalSum() * 100) + " kr");

            TextView restaurant_name = (TextView) findViewById(R.id.activity_RegistrationActivitycheckout__restaurant_name);
            restaurant_name.setText((cart.getRestaurant().getName()));


            RelativeLayout login = (RelativeLayout) findViewById(R.id.activity_checkout__login__container);
            RelativeLayout contact = (RelativeLayout) findViewById(R.id.activity_checkout__contact__container);
            RelativeLayout payment = (RelativeLayout) findViewById(R.id.activity_checkout__payment__container);
            RelativeLayout discount = (RelativeLayout) findViewById(R.id.activity_checkout__discount__container);
            // no user - must login
            if (!AccountFactory.isLoggedIn(ctx)) {
                // A logged-out user sees only the login row, so payment and discount cannot be
                // chosen before an account exists.
                login.setVisibility(View.VISIBLE);
                contact.setVisibility(View.GONE);
                payment.setVisibility(View.GONE);
                discount.setVisibility(View.GONE);
                // 100% user - proceed
            } else {
                login.setVisibility(View.GONE);
                // The contact row is hidden in both branches, so this method never shows it.
                contact.setVisibility(View.GONE);
                payment.setVisibility(View.VISIBLE);
                discount.setVisibility(View.VISIBLE);

            }

        }

    }

    // BACK BUTTON
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes checkout, which matches the up navigation enabled in
        // onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from a ShoppingCart trigger a redraw; any other Observable is
        // ignored.
        if(observable instanceof ShoppingCart){
            refreshView();
        }
    }
}
