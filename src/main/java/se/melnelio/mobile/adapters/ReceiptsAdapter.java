/*
 * Shows receipts in a RecyclerView, one row each. The list comes from setList, and the count is 0
 * while it is null. A click reports the receipt at the row's current adapter position, together
 * with its view holder, to the listener set with setListener.
 */
package se.melnelio.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.account.ReceiptListCallbacks;
import se.melnelio.mobile.objects.Receipt;
import se.melnelio.mobile.objects.ReceiptViewHolder;

public class ReceiptsAdapter extends RecyclerView.Adapter<ReceiptViewHolder> {
    private List<Receipt> items;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return items == null ? 0 : items.size();
    }

    public void setList(List<Receipt> items) {
        // Stores the reference without calling notify.
        this.items = items;
    }

    private List<Receipt> getItems() {
        return items;
    }
    /**
     * Receives receipt clicks. When it is null, clicks do nothing.
     */
    private ReceiptListCallbacks mListener;

    public void setListener(ReceiptListCallbacks listener) {
        this.mListener = listener;
    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_receipt, parent, false);
        final ReceiptViewHolder viewHolder = new ReceiptViewHolder(v);

        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The receipt is looked up at click time from the current list, and the holder
                    // is passed along with it.
                    mListener.onReceiptItemClicked(getItems().get(viewHolder.getAdapterPosition()), viewHolder);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ReceiptViewHolder holder, int position) {
        Receipt item = items.get(position);
        // Each bind redraws the row from the receipt at that position.
        holder.drawItem(item);
    }
}
