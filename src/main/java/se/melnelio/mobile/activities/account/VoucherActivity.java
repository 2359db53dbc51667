/*
 * Shows one voucher card, passed as a Serializable intent extra, with its name, number, balance,
 * restaurant and transaction list. renderVoucher first fills the views from the voucher, with
 * placeholders for a balance of -1 or a missing restaurant. Each onResume then calls syncVoucher,
 * which loads the live balance, restaurant name and transactions into the same Voucher object and
 * renders it again. A 404 answer shows a dialog that closes the screen. Deleting asks for
 * confirmation, calls the server, and on success returns RESULT_DELETED to the activity that used
 * launch.
 */
package se.melnelio.mobile.activities.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.adapters.TransactionsAdapter;
import se.melnelio.mobile.objects.Transaction;
import se.melnelio.mobile.objects.Voucher;
import se.melnelio.mobile.tools.TextUtil;

public class VoucherActivity extends GenericActivity {

    /**
     * Key shared by launch, which writes the voucher, and onCreate, which reads it back.
     */
    private static String EXTRA_VOUCHER = "voucher";
    /**
     * Result codes sent back to the activity that started this screen through launch with a
     * request code.
     */
    public static int RESULT_DELETED = 42;
    public static int RESULT_BACK = 43;

    /**
     * Holds the voucher from the intent; syncVoucher writes the fetched balance and restaurant
     * into it before rendering again.
     */
    private Voucher mVoucher;
    private Handler mHandler;

    private TextView name, card_number, balance, restaurant, empty;
    private TransactionsAdapter transactionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // Android throws otherwise.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // content transitions are only available on Lollipop and newer
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Värdekort");

        // Requires the extra set by launch; without it, getExtras() or the cast leaves no voucher
        // to render.
        mVoucher = (Voucher) getIntent().getExtras().getSerializable(EXTRA_VOUCHER);

        name = (TextView) findViewById(R.id.activity_voucher__name);
        card_number = (TextView) findViewById(R.id.activity_voucher__card_number);
        balance = (TextView) findViewById(R.id.activity_voucher__balance);
        restaurant = (TextView) findViewById(R.id.activity_voucher__restaurant);
        empty = (TextView) findViewById(R.id.activity_voucher__transactions__empty);
        RecyclerView transactions = (RecyclerView) findViewById(R.id.activity_voucher__transactions);
        transactions.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        transactions.setLayoutManager(layoutManager);

        transactionsAdapter = new TransactionsAdapter();
        transactions.setAdapter(transactionsAdapter);

        mHandler = new Handler();

        renderVoucher();
    }

    /**
     * A balance of -1 and a null restaurant mean nothing has been fetched yet, so loading texts
     * are shown instead.
     */
    private void renderVoucher() {
        name.setText(mVoucher.getName());
        card_number.setText(mVoucher.getCardNumber());

        if(mVoucher.getBalance() == -1) {
            balance.setText("Hämtar saldo...");
        } else {
            balance.setText(TextUtil.parsePriceWithDecimals(mVoucher.getBalance()) + " kr");
        }

        if(mVoucher.getRestaurant() == null) {
            restaurant.setText("Hämtar restaurang..");
        } else {
            restaurant.setText(mVoucher.getRestaurant());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause sets the handler to null, so this branch runs on every resume after a pause and
        // renders the voucher again.
        if(mHandler == null) {
            mHandler = new Handler();

            renderVoucher();
        }

        syncVoucher();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared and then nulled, which lets onResume tell a resumed screen from a freshly
        // created one.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * A network error is only printed, so the placeholders or the last synced values stay on
     * screen.
     */
    private void syncVoucher() {
        DataSource.loadVoucherStatus(mVoucher.getId(), this, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                    e.printStackTrace();
                } else {
                    int code = result.get("code").getAsInt();
                    if (code == 200) {
                        JsonObject payload = result.get("payload").getAsJsonObject();
                        // Balance is read as an int and name as the restaurant; both must be
                        // present in a 200 payload.
                        mVoucher.setBalance(payload.get("balance").getAsInt());
                        mVoucher.setRestaurant(payload.get("name").getAsString());
                        JsonArray _transactions = payload.get("transactions").getAsJsonArray();
                        ArrayList<Transaction> transactionList = new ArrayList<Transaction>(_transactions.size());
                        for(int i = 0; i < _transactions.size(); i++) {
                            transactionList.add(new Transaction(_transactions.get(i).getAsJsonObject()));
                        }
                        // The empty label shows only when the payload holds no transactions.
                        empty.setVisibility(transactionList.size() == 0 ? View.VISIBLE : View.GONE);

                        transactionsAdapter.setList(transactionList);
                        transactionsAdapter.notifyDataSetChanged();

                        renderVoucher();
                    } else if (code == 404) {
                        // Code 404 means the server has no such card; the dialog can't be
                        // dismissed except with OK, which finishes the screen.
                        new AlertDialog.Builder(VoucherActivity.this)
                                .setMessage("Värdekortet finns ej")
                                .setCancelable(false)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        VoucherActivity.this.finish();
                                    }
                                })
                                .show();
                    } else {
                        // Codes other than 200 and 404 change nothing on screen and are only
                        // reported to Sentry as a warning.
                        Sentry.captureMessage("Transaction sync failed", Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_voucher, menu);
        menu.findItem(R.id.action_voucher_delete).setIcon(new IconicsDrawable(this,
                FontAwesome.Icon.faw_trash).color(Color.WHITE).actionBar());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up acts like the back button, so no result is set on that path.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_voucher_delete) {
            deleteVoucher();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Two steps: a confirmation dialog, then a progress dialog while the delete request runs.
     */
    private void deleteVoucher() {
        new AlertDialog.Builder(this)
                .setMessage("Radera värdekort?")
                .setCancelable(false)
                .setPositiveButton("Radera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final ProgressDialog progress = ProgressDialog.show(VoucherActivity.this,
                                "Raderar värdekort", "Vänligen vänta...", true);

                        DataSource.deleteVoucher(mVoucher.getId(), VoucherActivity.this, new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                progress.cancel();
                                // The error is checked first, so the result is read only after a
                                // successful request; any code other than 200 counts as failure.
                                if (e != null || result.get("code").getAsInt() != 200) {
                                    new AlertDialog.Builder(VoucherActivity.this)
                                            .setMessage("Värdekortet kan ej raderas")
                                            .setCancelable(false)
                                            .setNegativeButton("OK", null)
                                            .show();
                                } else {
                                    // The caller receives RESULT_DELETED (42) in onActivityResult
                                    // with the request code it passed to launch.
                                    setResult(RESULT_DELETED);
                                    finish();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Avbryt", null)
                .show();
    }

    /**
     * Starts the screen for a result, so the sender learns when the voucher was deleted.
     */
    public static void launch(Voucher voucher, GenericActivity sender, int request_code) {
        Intent intent = new Intent(sender, VoucherActivity.class);
        intent.putExtra(EXTRA_VOUCHER, voucher);
        sender.startActivityForResult(intent, request_code);
    }
}
