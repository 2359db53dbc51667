/*
 * Stand-in for the Google Maps SDK's GoogleMap (see SupportMapFragment). It keeps its markers and
 * shows each as a row of the stand-in fragment's view; a tap on a row calls the info-window
 * listener with the Marker that addMarker returned.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public final class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final LinearLayout rows;
    private final TextView camera;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(LinearLayout rows) {
        this.rows = rows;
        camera = new TextView(rows.getContext());
        rows.addView(camera);
    }

    public void moveCamera(CameraUpdate update) {
        camera.setText(String.format(Locale.ROOT, "Karta: %.4f, %.4f (zoom %.0f)",
                update.target.latitude, update.target.longitude, update.zoom));
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Removes every marker; the camera line stays. */
    public void clear() {
        rows.removeAllViews();
        rows.addView(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView row = new TextView(rows.getContext());
        row.setText(marker.getTitle());
        row.setPadding(16, 16, 16, 16);
        if (options.icon != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(options.icon.resourceId, 0, 0, 0);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        rows.addView(row);
        return marker;
    }
}
