/*
 * Builds a dialog for choosing when to deliver: right away, or at a scheduled time picked on a
 * 24-hour TimePicker. Create it through getInstance, because getContentView reads the open-hours
 * text from the fragment arguments that getInstance stores. onCreateDialog wraps the content in
 * the shared dialog frame layout. The save button dismisses the dialog.
 */
package se.melnelio.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import se.melnelio.mobile.R;

public class DeliveryTimeDialog extends DialogFragment {
	/**
	 * The argument key under which getInstance stores the open-hours text.
	 */
	private static String EXTRA_OPEN_HOURS = "open_hours";

	public static DeliveryTimeDialog getInstance(String open_hours) {
		DeliveryTimeDialog dialog = new DeliveryTimeDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_OPEN_HOURS, open_hours);
		dialog.setArguments(bundle);

		return dialog;
	}

	private View getContentView(Context context) {
		View view = View.inflate(context, R.layout.view_delivery_time, null);
		final LinearLayout scheduled_container = (LinearLayout) view.findViewById(R.id.view_delivery_time__time_type__scheduled_container);
		TimePicker time_picker = (TimePicker) view.findViewById(R.id.view_delivery_time__time_type__scheduled__picker);
		time_picker.setIs24HourView(true);
		Button save = (Button) view.findViewById(R.id.view_delivery_time__save);

		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.view_delivery_time__time_type);
		// Choosing the scheduled option shows the time picker; any other choice hides it.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean direct = true;
				if (checkedId == R.id.view_delivery_time__time_type__scheduled) {
					direct = false;
				}

				scheduled_container.setVisibility(direct ? View.GONE : View.VISIBLE);
			}
		});

		Bundle bundle = getArguments();
		String open_hours = bundle.getString(EXTRA_OPEN_HOURS);
		Log.e("TAG", open_hours);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismissAllowingStateLoss still closes the dialog after the activity state has
				// been saved, where dismiss would throw.
				dismissAllowingStateLoss();
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = getActivity();

		View wrapper = View.inflate(mContext, R.layout.product_dialog, null);
		LinearLayout container = (LinearLayout) wrapper.findViewById(R.id.fragment_dialog__content);
		container.addView(getContentView(mContext));

		Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so back presses and taps outside the dialog do not close it.
		dialog.setCancelable(false);
		dialog.setContentView(wrapper);

		return dialog;
	}
}
