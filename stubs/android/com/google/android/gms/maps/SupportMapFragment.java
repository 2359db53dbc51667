/*
 * Stand-in for the Google Maps SDK's SupportMapFragment. The real map needs Google Play services,
 * which no machine here has, so this plain stand-in shows the camera position and one row per
 * marker instead of a map; a tap on a row counts as a tap on that marker's info window.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(rows);
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(rows);
        return scroll;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
