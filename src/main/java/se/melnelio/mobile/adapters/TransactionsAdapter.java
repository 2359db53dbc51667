/*
 * Shows a list of transactions in a RecyclerView. Each row is inflated once per holder and then
 * filled by TransactionViewHolder.drawItem. The list is held by reference and may be null, which
 * counts as empty.
 */
package se.melnelio.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melnelio.mobile.R;
import se.melnelio.mobile.objects.Transaction;
import se.melnelio.mobile.objects.TransactionViewHolder;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionViewHolder> {
	private List<Transaction> items;

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setList(List<Transaction> list) {
		// Only swaps the reference; the caller has to notify the adapter before the rows change.
		this.items = list;
	}

	private List<Transaction> getItems() {
		return items;
	}

	@Override
	public TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_transaction, viewGroup, false);
		TransactionViewHolder viewHolder = new TransactionViewHolder(v);

		// Rows are made clickable, but no click listener is attached in this adapter.
		viewHolder.itemView.setClickable(true);

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(TransactionViewHolder viewHolder, int position) {
		Transaction item = items.get(position);

		viewHolder.drawItem(item);

	}
}
