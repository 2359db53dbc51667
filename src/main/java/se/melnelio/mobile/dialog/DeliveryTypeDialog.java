/*
 * Shows the delivery type layout inside the shared dialog frame, as a dialog with no title bar.
 * Back presses and outside taps do not close it. This class only inflates the layout and wires up
 * none of its views.
 */
package se.melnelio.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import se.melnelio.mobile.R;

public class DeliveryTypeDialog extends DialogFragment {
	private View getContentView(Context context) {
		return View.inflate(context, R.layout.view_delivery_type, null);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = getActivity();

		View wrapper = View.inflate(mContext, R.layout.product_dialog, null);
		LinearLayout container = (LinearLayout) wrapper.findViewById(R.id.fragment_dialog__content);
		// The content goes into the frame's content container, the same arrangement the other
		// dialogs here use.
		container.addView(getContentView(mContext));

		Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(wrapper);

		return dialog;
	}
}
