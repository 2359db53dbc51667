/*
 * Lists payment credentials in a RecyclerView, one row layout for each. The list is set through
 * setList, and the row count is 0 while it is null. A click looks the credential up by the row's
 * current adapter position and hands it to the callback set with setCallback.
 */
package se.melnelio.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melnelio.mobile.R;
import se.melnelio.mobile.objects.PaymentCredential;
import se.melnelio.mobile.objects.PaymentCredentialViewHolder;

class PaymentCredentialAdapter extends RecyclerView.Adapter<PaymentCredentialViewHolder> {

    private List<PaymentCredential> items;

    @Override
    public int getItemCount() {
        // Treating a null list as empty lets the adapter be attached before setList is called.
        return items == null ? 0 : items.size();
    }

    public void setList(List<PaymentCredential> items) {
        // The list reference is stored without calling notify; the caller refreshes the adapter.
        this.items = items;
    }

    public List<PaymentCredential> getItems() {
        return items;
    }

    public PaymentCredentialAdapter() {
    }
    /**
     * Receives row clicks. While it is unset, clicks do nothing.
     */
    private PaymentCredentialCallbacks mCallback;

    /**
     * Implemented by whoever wants to know which credential was tapped.
     */
    public interface PaymentCredentialCallbacks {
        public void onPaymentCredentialClick(PaymentCredential paymentCredential);
    }


    public void setCallback(PaymentCredentialCallbacks callback) {
        this.mCallback = callback;
    }


    @Override
    public PaymentCredentialViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_credential, parent, false);
        final PaymentCredentialViewHolder viewHolder = new PaymentCredentialViewHolder(v);

        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a callback is set, and while the row has no adapter
                // position. The credential is looked up from the current list by the holder's
                // adapter position at click time.
                int position = viewHolder.getAdapterPosition();
                if (mCallback != null && position != RecyclerView.NO_POSITION) {
                    mCallback.onPaymentCredentialClick(items.get(position));
                }
            }
        });
        // The selector background gives rows visible pressed feedback.
        viewHolder.itemView.setBackgroundResource(R.drawable.row_selector);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PaymentCredentialViewHolder holder, int position) {
        // Each bind redraws the row from the credential at that position.
        PaymentCredential item = items.get(position);
        holder.drawMenuItem(item);
    }
}
