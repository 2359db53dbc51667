/*
 * Shows the first registration screen, with text chosen by where registration started. getInstance
 * stores a checkout flag in the fragment arguments, and onViewCreated reads it to pick one of two
 * title and text pairs. The continue button is passed on to the hosting activity, which must
 * implement OnRegistrationIntroFragmentInteractionListener. onAttach casts the activity to that
 * listener and records a page view with MelnelioTracker; onDetach clears the listener.
 */
package se.melnelio.mobile.fragments.registration;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.tools.MelnelioTracker;

public class RegisterIntroFragment extends Fragment {
    /**
     * Argument key under which getInstance stores the checkout flag and onViewCreated reads it
     * back.
     */
    private static final String EXTRA_CHECKOUT = "checkout";

    /**
     * The hosting activity. It is set in onAttach and is null once onDetach has run.
     */
    private OnRegistrationIntroFragmentInteractionListener mListener;

    public RegisterIntroFragment() {
    }

    /**
     * The flag goes into the fragment arguments rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static RegisterIntroFragment getInstance(boolean checkout_as_source) {
        RegisterIntroFragment frag = new RegisterIntroFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_CHECKOUT, checkout_as_source);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the fragment having been made through getInstance, since only getInstance sets
        // the arguments.
        boolean checkout_as_source = getArguments().getBoolean(EXTRA_CHECKOUT);
        TextView title = (TextView)view.findViewById(R.id.fragment_register_intro__title);
        TextView text = (TextView)view.findViewById(R.id.fragment_register_intro__text);
        // true gives the text for an order waiting at checkout, false gives a general
        // introduction.
        if (checkout_as_source) {
            title.setText("Hej! Vi skickar snart iväg din beställning");
            text.setText("Innan vi skickar den till restaurangen behöver vi bara lite information från dig, t ex namn och . telefonnummer så att restaurangen kan meddela dig om de har några frågor gällande beställningen. Det tar bara 2 minuter och du väljer samtidigt om du vill betala kontant, med kort eller faktura utan avgifter. ");
        } else {
            title.setText("Hej!");
            text.setText("Har du bråttom i vardagen eller annat att göra, då är vi något för dig!. Du slipper kö och vi ser till att maten är rykande färsk och redo att hämtas upp. Du kan välja att betala kontant och med kort eller faktura utan avgifter. ");
        }
        Button button = (Button)view.findViewById(R.id.fragment_register_intro__continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after onDetach has cleared the listener, so a null listener
                // makes the click do nothing.
                if (mListener != null) {
                    mListener.onRegisterBeginSucceed();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface fails right here at attach time, with the activity named in
        // the message, rather than at the first click.
        try {
            mListener = (OnRegistrationIntroFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Recorded on every attach, so re-attaching the fragment tracks the page again.
        MelnelioTracker.track(activity, "Account Registration Page");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnRegistrationIntroFragmentInteractionListener {
        void onRegisterBeginSucceed();
    }

}
