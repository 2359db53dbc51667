/*
 * Click callback for a receipt row, given the receipt and its view holder.
 */
package se.melnelio.mobile.activities.account;

import se.melnelio.mobile.objects.Receipt;
import se.melnelio.mobile.objects.ReceiptViewHolder;

public interface ReceiptListCallbacks {
    void onReceiptItemClicked(Receipt item, ReceiptViewHolder holder);
}
