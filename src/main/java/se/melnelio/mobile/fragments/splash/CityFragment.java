package se.melnelio.mobile.fragments.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import se.melnelio.mobile.activities.MainActivity;
import se.melnelio.mobile.factories.CityFactory;
import se.melnelio.mobile.objects.City;

/**
 * City picker. A tapped city is stored and the restaurant list opens in place of the start screen.
 */
public class CityFragment extends ListFragment {
    private static final String EXTRA_CITIES = "cities";

    private ArrayList<City> mCities;

    public static CityFragment newInstance(ArrayList<City> cities) {
        CityFragment fragment = new CityFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CITIES, cities);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCities = (ArrayList<City>) getArguments().getSerializable(EXTRA_CITIES);

        ArrayList<String> names = new ArrayList<>();
        for (City city : mCities) {
            names.add(city.getName());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CityFactory.setCity(getActivity(), mCities.get(position));
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
