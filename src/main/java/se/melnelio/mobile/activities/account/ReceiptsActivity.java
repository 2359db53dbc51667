/*
 * Lists the user's receipts in a RecyclerView inside a pull-to-refresh layout, fetching them
 * through DataSource. onResume fetches only while the list is empty, and a swipe or the
 * RetryFragment refetches. A network failure shows RetryFragment in a retry container that is
 * hidden again at the start of each load. Tapping a receipt opens OrderActivity for it.
 */
package se.melnelio.mobile.activities.account;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.activities.restaurant.OrderActivity;
import se.melnelio.mobile.adapters.ReceiptsAdapter;
import se.melnelio.mobile.fragments.splash.RetryFragment;
import se.melnelio.mobile.objects.Receipt;
import se.melnelio.mobile.objects.ReceiptViewHolder;

public class ReceiptsActivity extends GenericActivity implements ReceiptListCallbacks,
        RetryFragment.OnFragmentInteractionListener {

    /**
     * Holds the current receipts; its item count doubles as the already-loaded check in onResume.
     */
    private ReceiptsAdapter mAdapter;
    private SwipeRefreshLayout mSwipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAdapter = new ReceiptsAdapter();
        mAdapter.setListener(this);

        // A pull gesture triggers a full reload, which replaces the list rather than appending.
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.activity_receipts__swipe_refresh_layout);
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        RecyclerView list = (RecyclerView) findViewById(R.id.activity_receipts__list);
        list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(mAdapter);
    }

    @Override
    public void onReceiptItemClicked(Receipt receipt, ReceiptViewHolder viewHolder) {
        // Hands the receipt and the row's restaurant view from the holder to
        // OrderActivity.launchWithTransition.
        OrderActivity.launchWithTransition(receipt, this, false, viewHolder.restaurant);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen with receipts already shown does not refetch; only a swipe or
        // retry does.
        if (mAdapter.getItemCount() == 0) {
            loadData();
        }
    }

    /**
     * Shows the spinner, hides any earlier retry screen, then fetches; the callback stops the
     * spinner before handling the result.
     */
    private void loadData() {
        if (mSwipe != null) {
            // Queued on the view's message queue instead of being set directly on the layout.
            mSwipe.post(new Runnable() {
                @Override
                public void run() {
                    mSwipe.setRefreshing(true);
                }
            });
        }

        // Hidden before every attempt so a retry that succeeds leaves no stale retry screen
        // behind.
        findViewById(R.id.activity_receipts__retry_container).setVisibility(View.GONE);

        DataSource.loadReceipts(this, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                if (mSwipe != null) {
                    mSwipe.setRefreshing(false);
                }

                if (e != null) {
                    Log.e("TAG", e.toString());

                    findViewById(R.id.activity_receipts__retry_container).setVisibility(View.VISIBLE);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment retryFragment = new RetryFragment();
                    ft.replace(R.id.activity_receipts__retry_container, retryFragment, "retry_fragment");
                    // The callback can arrive after the state is saved, where a plain commit
                    // throws IllegalStateException.
                    ft.commitAllowingStateLoss();
                } else {
                    Log.e("TAG", jsonObject.toString());
                    // Only code 200 replaces the adapter's list, using payload.receipts; an empty
                    // array yields an empty list.
                    if (jsonObject.get("code").getAsInt() == 200) {
                        JsonArray receiptArray = jsonObject.get("payload").getAsJsonObject().get("receipts").getAsJsonArray();
                        ArrayList<Receipt> receipts = new ArrayList<>();
                        for (int i = 0; i < receiptArray.size(); i++) {
                            JsonObject obj = receiptArray.get(i).getAsJsonObject();
                            receipts.add(new Receipt(obj));
                        }

                        mAdapter.setList(receipts);
                        mAdapter.notifyDataSetChanged();

                    } else {
                        // Any other code keeps the previous list and only reports the failure in a
                        // Snackbar anchored to the swipe layout.
                        Snackbar.make(mSwipe, "Kunde inte ladda kvitton", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onRetryInteraction() {
        // Called from RetryFragment; loadData hides the retry container again before fetching.
        loadData();
    }
}
