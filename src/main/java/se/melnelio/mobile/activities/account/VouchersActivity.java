/*
 * Shows the user's vouchers in a pull-to-refresh list, and opens a voucher's detail screen or the
 * add-voucher dialog. Every refresh goes through loadData. It is triggered by a swipe, by resuming
 * with an empty adapter, by the creation broadcast, by a deletion result from the detail screen,
 * and by the retry fragment. The broadcast receiver is registered in onResume and unregistered in
 * onPause, so those two calls must stay paired. A failed request swaps in a retry fragment. A
 * successful one replaces the adapter's whole list.
 */
package se.melnelio.mobile.activities.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.adapters.VouchersAdapter;
import se.melnelio.mobile.dialog.VoucherDialog;
import se.melnelio.mobile.fragments.splash.RetryFragment;
import se.melnelio.mobile.objects.Voucher;
import se.melnelio.mobile.objects.VoucherViewHolder;

public class VouchersActivity extends GenericActivity implements
		VoucherListCallbacks, RetryFragment.OnFragmentInteractionListener {

	private VouchersAdapter mAdapter;

	private SwipeRefreshLayout mSwipe;

	/**
	 * Passed when launching the detail screen and checked in onActivityResult, so only results
	 * from that launch can trigger a reload.
	 */
	private int REQUEST_CODE = 1338;
	private TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vouchers);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mAdapter = new VouchersAdapter();
		// Row clicks come back through onVoucherItemClicked because the activity is the adapter's
		// listener.
		mAdapter.setListener(this);

		mSwipe = (SwipeRefreshLayout) findViewById(R.id.activity_vouchers__swipe_refresh_layout);
		mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});

		empty = (TextView) findViewById(R.id.activity_vouchers__list__empty);

		RecyclerView list = (RecyclerView) findViewById(R.id.activity_vouchers__list);
		list.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(layoutManager);
		list.setAdapter(mAdapter);

		Button connect = (Button) findViewById(R.id.activity_vouchers__connect);
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConnectCard();
			}
		});
	}

	@Override
	public void onVoucherItemClicked(Voucher voucher,
			VoucherViewHolder view_holder) {
		// Started for a result so that a deletion on the detail screen can be reported back here.
		VoucherActivity.launch(voucher, this, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a deletion triggers a reload; any other result leaves the current list untouched.
		if (requestCode == REQUEST_CODE
				&& resultCode == VoucherActivity.RESULT_DELETED) {
			loadData();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showConnectCard() {
		DialogFragment dialog = new VoucherDialog();
		dialog.show(getSupportFragmentManager(), "VoucherDialogFragment");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches only when the list is empty, so returning from the detail screen does not
		// reload. After a 404 or all-deleted response the list stays empty, so every later resume
		// fetches again.
		if (mAdapter.getItemCount() == 0) {
			loadData();
		}
		// A voucher created while the activity is paused is not received here; it shows up only
		// through a later refresh.
		registerReceiver(createdReceiver, new IntentFilter(
				VoucherDialog.ACTION_CREATED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(createdReceiver);
	}

	private BroadcastReceiver createdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	private void loadData() {
		if (mSwipe != null) {
			// Posted to the view's queue rather than set directly, so the spinner change runs
			// after the current layout work.
			mSwipe.post(new Runnable() {
				@Override
				public void run() {
					mSwipe.setRefreshing(true);
				}
			});
		}
		// Hides any retry view left by an earlier failure while the new request runs.
		findViewById(R.id.activity_vouchers__retry_container).setVisibility(
				View.GONE);

		DataSource.loadVouchers(this, new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (mSwipe != null) {
					mSwipe.setRefreshing(false);
				}
				if (e != null) {
					Log.e("TAG", e.toString());
					findViewById(R.id.activity_vouchers__retry_container)
							.setVisibility(View.VISIBLE);
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Fragment retryFragment = new RetryFragment();
					// Replacing under one tag keeps repeated failures from stacking retry
					// fragments. The callback can arrive after the state is saved, where a plain
					// commit throws.
					ft.replace(R.id.activity_vouchers__retry_container,
							retryFragment, "retry_fragment");
					ft.commitAllowingStateLoss();
				} else {
					Log.e("TAG", result.toString());
					// Status comes from the body's "code" field: 200 carries the list, 404 means
					// no vouchers and empties it, anything else keeps the current list and shows a
					// message.
					int code = result.get("code").getAsInt();
					if (code == 200) {
						JsonArray payloadArray = result.get("payload")
								.getAsJsonArray();
						ArrayList<Voucher> vouchersList = new ArrayList<>();

						for (int index = 0; index < payloadArray.size(); index++) {
							JsonObject obj = payloadArray.get(index)
									.getAsJsonObject();
							Voucher voucher = new Voucher(obj);
							// Deleted vouchers are dropped on the client. For example, a payload
							// of three with one DELETED shows two rows; if all are deleted, the
							// empty text appears even though the code was 200.
							if (voucher.getState() != Voucher.STATE.DELETED) {
								vouchersList.add(voucher);
							}
						}
						empty.setVisibility(vouchersList.size() != 0 ? View.GONE
								: View.VISIBLE);
						// Replaces the adapter's list wholesale and redraws every row, not just
						// the changed ones.
						mAdapter.setList(vouchersList);
						mAdapter.notifyDataSetChanged();

					} else if (code == 404) {
						empty.setVisibility(View.VISIBLE);
						mAdapter.setList(new ArrayList<Voucher>());
						mAdapter.notifyDataSetChanged();
					} else {
						// The message is anchored to the swipe layout; the old list stays visible.
						Snackbar.make(mSwipe, "Kunde inte ladda värdekort",
								Snackbar.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void onRetryInteraction() {
		loadData();
	}
}
