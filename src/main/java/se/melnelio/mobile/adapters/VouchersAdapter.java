/*
 * Shows vouchers in a RecyclerView and passes row taps on to an optional VoucherListCallbacks
 * listener. Rows are filled by VoucherViewHolder.drawItem from the list given to setList. That
 * list may be null, which counts as empty.
 */
package se.melnelio.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.account.VoucherListCallbacks;
import se.melnelio.mobile.objects.Voucher;
import se.melnelio.mobile.objects.VoucherViewHolder;

public class VouchersAdapter extends RecyclerView.Adapter<VoucherViewHolder> {
	private List<Voucher> items;

	private VoucherListCallbacks mListener;

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setList(List<Voucher> list) {
		// Stores the list by reference without notifying the adapter; the caller has to trigger
		// the redraw.
		this.items = list;
	}

	private List<Voucher> getItems() {
		return items;
	}

	public void setListener(VoucherListCallbacks mListener) {
		this.mListener = mListener;
	}

	@Override
	public VoucherViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_voucher, viewGroup, false);
		final VoucherViewHolder viewHolder = new VoucherViewHolder(v);

		viewHolder.itemView.setClickable(true);
		// The listener is attached once, when the holder is created. The tapped item is looked up
		// from the holder's current adapter position at click time, so a recycled holder reports
		// the item it shows now.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored until setListener has been called.
				if (mListener != null) {
					mListener.onVoucherItemClicked(items.get(viewHolder.getAdapterPosition()), viewHolder);
				}
			}
		});

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(VoucherViewHolder viewHolder, int position) {
		Voucher item = items.get(position);

		viewHolder.drawItem(item);
	}
}
