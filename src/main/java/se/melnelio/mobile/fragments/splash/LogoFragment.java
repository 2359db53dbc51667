package se.melnelio.mobile.fragments.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.melnelio.mobile.R;

/**
 * The logo shown while the start screen waits.
 */
public class LogoFragment extends Fragment {

    public static LogoFragment newInstance() {
        return new LogoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logo, container, false);
    }
}
