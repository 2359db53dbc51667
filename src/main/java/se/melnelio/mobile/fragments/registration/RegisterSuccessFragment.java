/*
 * Shows the welcome screen that ends registration and passes its one continue button to the
 * hosting activity through onRegisterFinished. The activity must implement
 * OnRegistrationSuccessFragmentInteractionListener. onAttach casts the activity to that interface
 * and onDetach clears it, so a click that arrives while the fragment is detached is ignored.
 */
package se.melnelio.mobile.fragments.registration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import se.melnelio.mobile.R;

public class RegisterSuccessFragment extends Fragment {
    private OnRegistrationSuccessFragmentInteractionListener mListener;

    public RegisterSuccessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = (Button)view.findViewById(R.id.fragment_register_welcome__continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, and in that case the click has no effect.
                if (mListener != null) {
                    mListener.onRegisterFinished();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time, with the activity named in the
            // exception message.
            mListener = (OnRegistrationSuccessFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRegistrationSuccessFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnRegistrationSuccessFragmentInteractionListener {
        void onRegisterFinished();
    }

}
