/*
 * Shows one order passed in the intent, redraws it from the order object and keeps it current by
 * polling the server while the screen is in the foreground. renderOrder fills in the total, the
 * restaurant, the paid flag and the item table, then shows one of four views depending on the
 * order state. syncOrder and scheduleSync form a chain: each finished request merges the server
 * data into mOrder, redraws and posts the next request 10 s later. The chain stops once the order
 * is cancelled or delivered. mHandler is also the pause flag: onPause nulls it, which stops
 * redraws and new polls, and onResume creates a new one.
 */
package se.melnelio.mobile.activities.restaurant;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.koushikdutta.async.future.FutureCallback;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.activities.MainActivity;
import se.melnelio.mobile.factories.OrderFactory;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.Order;
import se.melnelio.mobile.objects.OrderItem;
import se.melnelio.mobile.objects.Receipt;
import se.melnelio.mobile.tools.MelnelioTracker;
import se.melnelio.mobile.tools.TextUtil;

public class OrderActivity extends GenericActivity {
    /**
     * Intent extra keys. launch and launchWithTransition write them, onCreate reads the order and
     * onBackPressed reads the clear-stack flag.
     */
    private static String EXTRA_ORDER = "order";
    private static String EXTRA_CLEAR_STACK = "clear_stack";

    /**
     * The snowfall effect that is running now. It is kept so that a new effect, or onDestroy, can
     * cancel it first.
     */
    private ParticleSystem particle;

    private RelativeLayout progress;
    private TextView order_code;
    private TextView order_eta;
    private RelativeLayout accepted_container;
    private RelativeLayout delivered_container;
    private RelativeLayout cancelled_container;
    private TextView order_total;
    private TextView restaurant_name;
    private TableLayout items;
    private TextView prepaid;
    private TextView delivery_type;
    private TextView order_status;

    /**
     * Deserialized from the intent, then updated in place by setOrderData on each successful sync.
     */
    private Order mOrder;
    /**
     * Non-null only between onCreate or onResume and the next onPause. renderOrder and
     * scheduleSync do nothing while it is null, so a paused screen is neither redrawn nor polled
     * again.
     */
    private Handler mHandler;
    /**
     * The page rendered last. It starts null in every new instance, so the first render always
     * sends its tracking event.
     */
    private PAGE mPage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("");


        // Read order passed to activity
        mOrder = (Order) getIntent().getExtras().getSerializable(EXTRA_ORDER);

        progress = findViewById(R.id.activity_order__progress_bar);
        order_code = findViewById(R.id.activity_order__order_code);
        order_eta = findViewById(R.id.activity_order__order_eta);
        order_total = findViewById(R.id.activity_order__total_sum);
        restaurant_name = findViewById(R.id.activity_order__restaurant_name);
        prepaid = findViewById(R.id.activity_order__prepaid);
        delivery_type = findViewById(R.id.activity_order__delivery_type);
        order_status = findViewById(R.id.activity_order__status_message);
        accepted_container = findViewById(R.id.activity_order__accepted_container);
        delivered_container = findViewById(R.id.activity_order__delivered_container);
        cancelled_container = findViewById(R.id.activity_order__cancelled_container);
        items = findViewById(R.id.activity_order__table);
        // Created before the first renderOrder, which would otherwise skip all drawing.
        mHandler = new Handler();

        renderOrder();

        delivered_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Rebuilds the whole screen from mOrder. It is called from onCreate, from onResume after a
     * pause, and after each successful sync. While paused it leaves the views untouched, so data
     * stored by a late sync appears on the next onResume.
     */
    private void renderOrder() {

        if (mHandler != null) {
            order_total.setText(TextUtil.parsePrice(mOrder.getTotalSum()) + "kr");
            restaurant_name.setText(mOrder.getRestaurantName());
            prepaid.setText(mOrder.isPrepaid() ? "Betald" : "Ej betald");
            restaurant_name.setText(mOrder.getRestaurantName());
            JsonArray products = mOrder.getItems();

            // Clearing first keeps repeated renders from stacking duplicate rows. An empty items
            // array leaves the table empty.
            items.removeAllViews();
            for (int i = 0; i < products.size(); i++) {

                final View row = View.inflate(this, R.layout.row_order_item, null);
                final TextView name = row.findViewById(R.id.row_order_item__name);
                final TextView quantity = row.findViewById(R.id.row_order_item__quantity);
                final TextView price = row.findViewById(R.id.row_order_item__price);

                // Each element must be a JSON object, because Gson's getAsJsonObject throws on any
                // other element.
                JsonObject data_row = products.get(i).getAsJsonObject();
                OrderItem item = new OrderItem(data_row);

                name.setText(item.getName());
                quantity.setText(item.getQuantity() + "st ");
                price.setText(TextUtil.parsePrice(item.getPrice()) + "kr");

                items.addView(row);

            }

            // A state with no case here changes none of the views.
            switch (mOrder.getState()) {
                case RESERVED:
                    // mPage makes each tracking event fire once per state change, not once per
                    // poll. For example, polls returning RESERVED, RESERVED, ACCEPTED send "Order
                    // Pending Page" once, then "Order Accepted Page" once, and start the effect.
                    if (mPage != PAGE.PENDING) {
                        mPage = PAGE.PENDING;

                        // If anything in the try throws, the error is printed and the event is
                        // still sent with the properties added before the failure.
                        final JSONObject props = new JSONObject();
                        try {
                            ShoppingCartFactory.cartForRestaurant(this);
                            props.put("Restaurant Name", mOrder.getRestaurantName());
                            props.put("Order Amount", mOrder.getTotalSum());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MelnelioTracker.track(getApplicationContext(), "Order Pending Page", props);
                    }

                    // While pending, only the progress view is visible.
                    accepted_container.setVisibility(View.GONE);
                    cancelled_container.setVisibility(View.GONE);
                    delivered_container.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    break;
                case ACCEPTED:

                    if (mPage != PAGE.ACCEPTED) {
                        mPage = PAGE.ACCEPTED;

                        final JSONObject props = new JSONObject();
                        try {
                            ShoppingCartFactory.cartForRestaurant(this);
                            props.put("Restaurant Name", mOrder.getRestaurantName());
                            props.put("Order Amount", mOrder.getTotalSum());
                            props.put("Order Accepted", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MelnelioTracker.track(getApplicationContext(), "Order Accepted Page", props);

                        // The effect starts 500 ms later through the handler. If onPause clears
                        // the handler's messages before then, the effect does not start.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                initializeParticleEffect(accepted_container);
                            }
                        }, 500);
                    }

                    // Scheduled orders show the ETA as a full date. Other orders show the ETA time
                    // followed by parseDateEta's text in parentheses.
                    if (mOrder.isScheduled()) {
                        order_eta.setText(TextUtil.parseDate(mOrder.getEta(), true));
                    } else {
                        order_eta.setText(TextUtil.parseTime(mOrder.getEta()) + "(" + TextUtil.parseDateEta(mOrder.getEta()) + ")");
                    }
                    order_code.setText("#" + mOrder.getCode());
                    order_status.setText("");


                    accepted_container.setVisibility(View.VISIBLE);
                    cancelled_container.setVisibility(View.GONE);
                    delivered_container.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    break;

                case CANCELLED:

                    if (mPage != PAGE.CANCELLED) {
                        mPage = PAGE.CANCELLED;

                        final JSONObject props = new JSONObject();
                        try {
                            ShoppingCartFactory.cartForRestaurant(this);
                            props.put("Restaurant Name", mOrder.getRestaurantName());
                            props.put("Order Amount", mOrder.getTotalSum());
                            props.put("Order Accepted", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MelnelioTracker.track(getApplicationContext(), "Order Accepted Page", props);
                    }



                    // Every history entry must carry a string "state", and a cancelled one also a
                    // "reason". If several entries match, the last one's reason is shown. With
                    // none, only the fixed cancellation text is shown.
                    order_eta.setText("--");
                    JsonArray history = mOrder.getHistory();
                    String reason = "";
                    for (int i = 0; i < history.size(); i++) {
                        JsonObject obj = history.get(i).getAsJsonObject();
                        if (obj.get("state").getAsString().equalsIgnoreCase("Cancelled")) {
                            reason = "<br /><br /><strong>Meddelande från restaurangen:</strong><br />" + obj.get("reason").getAsString();
                        }
                    }
                    order_status.setText(Html.fromHtml("Din beställning har avbrutits." + reason));

                    accepted_container.setVisibility(View.GONE);
                    cancelled_container.setVisibility(View.VISIBLE);
                    delivered_container.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);

                    // This runs on every render in this state, including the re-render in
                    // onResume, not only the first time.
                    OrderFactory.removePendingOrder(this, mOrder);

                    break;

                case DELIVERED:

                    if (mPage != PAGE.DELIVERED) {
                        mPage = PAGE.DELIVERED;

                        final JSONObject props = new JSONObject();
                        try {
                            ShoppingCartFactory.cartForRestaurant(this);
                            props.put("Restaurant Name", mOrder.getRestaurantName());
                            props.put("Order Amount", mOrder.getTotalSum());
                            props.put("Order Accepted", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MelnelioTracker.track(getApplicationContext(), "Order Delivered Page", props);

                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                initializeParticleEffect(delivered_container);
                            }
                        }, 500);
                    }

                    // A Receipt shows the time it was actually delivered. Any other order falls
                    // back to its ETA.
                    if (mOrder instanceof Receipt) {
                        Receipt receipt = (Receipt) mOrder;
                        order_eta.setText(TextUtil.parseDate(receipt.getDeliveredTimestamp(), true));
                    } else {
                        order_eta.setText(TextUtil.parseDate(mOrder.getEta(), true));
                    }

                    order_status.setText("");


                    accepted_container.setVisibility(View.GONE);
                    cancelled_container.setVisibility(View.GONE);
                    delivered_container.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);

                    OrderFactory.removePendingOrder(this, mOrder);

                    break;
            }
        }

    }

    /**
     * Starts a snowfall of drawable particles emitted from the bottom edge of container.
     * Cancelling the previous effect first keeps at most one effect running.
     */
    private void initializeParticleEffect(final ViewGroup container) {
        // To avoid superposition
        if (particle != null)
            particle.cancel();
        Log.e("TAG", "initializeParticleEffect");
        // Initializing the particle system with at most 50 particles, each living 4 seconds
        particle = new ParticleSystem(this, 50, R.drawable.snow,
                4000);
        // Fade the particles in during the first second of their life
        particle.addModifier(new AlphaModifier(0, 255, 0, 1000));

        // setting the parent viewgroup, speed ranges, module+angle, scale ranges, acceleration and the emited area
        particle.setParentViewGroup(container)
                .setSpeedByComponentsRange(-0.05f, 0.05f, -0.03f, -0.09f)
                .setSpeedModuleAndAngleRange(0.02f, 0.1f, 210, 330)
                .setScaleRange(0.2f, 1.0f)
                .setAcceleration(0.000017f, -180)
                // Emit 3 particles per second from the bottom of the container
                .emitWithGravity(container, Gravity.BOTTOM, 3);
    }

    /**
     * After a pause the handler is null, so a new handler is created and the order redrawn with
     * any data stored while paused. On the first resume after onCreate, only the sync starts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mHandler == null) {
            mHandler = new Handler();
            renderOrder();
        }

        syncOrder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callbacks drops a pending poll or a delayed effect start. Nulling the
        // handler then marks the activity as paused for renderOrder, scheduleSync and syncOrder's
        // callback.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running snowfall keeps emitting until it is cancelled.
        if (particle != null)
            particle.cancel();
    }

    /**
     * Posts the next syncOrder in 10,000 ms. Nothing is posted once the order is cancelled or
     * delivered, or while paused.
     */
    private void scheduleSync() {
        if (!mOrder.isCancelledOrDelivered() && mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncOrder();
                }
            }, 10000);

        }
    }

    /**
     * Every response reschedules, including errors and non-200 codes, so a failed sync is retried
     * 10 s later; only a response to a sync from before the last pause does not. Cancelled or
     * delivered orders are never requested.
     */
    private void syncOrder() {
        if (!mOrder.isCancelledOrDelivered()) {
            // The handler captured here identifies the resumed period this request belongs to.
            // After a pause, mHandler is null or a newer handler, so the check in the callback
            // fails.
            final Handler handler = mHandler;
            DataSource.sync_order(this, mOrder.getId(), new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        Log.e("TAG", result.toString());
                        // The expected body has the form {"code":200,"payload":{"order":{...}}}. A
                        // body without "code", or a 200 without payload.order, throws inside this
                        // callback.
                        int code = result.get("code").getAsInt();
                        if (code == 200) {
                            JsonObject order = result.get("payload").getAsJsonObject().get("order").getAsJsonObject();
                            // The order is updated in place and redrawn. If the new state is
                            // cancelled or delivered, the scheduleSync call below posts nothing
                            // and polling ends.
                            mOrder.setOrderData(order);
                            renderOrder();
                        } else {
                            // A non-200 code leaves mOrder unchanged and is reported as a warning.
                            // Polling still continues.
                            Sentry.captureMessage("Order sync failed", Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                        }
                    }
                    // A sync started before a pause leaves the polling to the one that the
                    // following onResume started.
                    if (handler == mHandler) scheduleSync();
                }
            });
        } else {
            Log.v("OrderActivity", "Do not sync Cancelled and Deliverd orders");
        }
    }

    @Override
    public void onBackPressed() {
        // The flag defaults to true when the extra is absent. NEW_TASK together with CLEAR_TASK
        // clears the existing task before MainActivity starts, so this screen is removed as well.
        if (getIntent().getBooleanExtra(EXTRA_CLEAR_STACK, true)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up button follows the same clear-stack rule as the back key. The super
        // result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The order is stored as a Serializable extra, which onCreate casts back to Order.
     */
    public static void launch(Order order, GenericActivity activity, boolean clear_stack) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.putExtra(EXTRA_CLEAR_STACK, clear_stack);
        activity.startActivity(intent);
    }

    /**
     * Puts the same extras as launch and starts through ActivityCompat without an options bundle.
     */
    public static void launchWithTransition(Order order, GenericActivity activity, boolean clear_stack, View transitionView) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        intent.putExtra(EXTRA_CLEAR_STACK, clear_stack);

        ActivityCompat.startActivity(activity, intent, null);
    }

    /**
     * Used only to tell whether the rendered page changed, which limits tracking and effects to
     * state changes.
     */
    private enum PAGE {PENDING, ACCEPTED, DELIVERED, CANCELLED}

}
