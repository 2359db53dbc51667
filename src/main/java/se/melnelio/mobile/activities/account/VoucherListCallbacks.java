/*
 * Click callback for a voucher row, given the voucher and its view holder.
 */
package se.melnelio.mobile.activities.account;

import se.melnelio.mobile.objects.Voucher;
import se.melnelio.mobile.objects.VoucherViewHolder;

public interface VoucherListCallbacks {
    void onVoucherItemClicked(Voucher item, VoucherViewHolder holder);
}
