// Stand-in for Google Maps' GoogleMap: keeps the markers, the camera target, the my-location
// setting and the one shown info window (with the view the InfoWindowAdapter made for it); it
// draws nothing. Not the real library.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    LatLng cameraTarget = new LatLng(0, 0);
    boolean myLocationEnabled;
    InfoWindowAdapter infoWindowAdapter;
    /** Called when the user taps the shown info window. */
    OnInfoWindowClickListener infoWindowClickListener;
    Marker shownMarker;
    /** The adapter's view of the shown info window; null for the map's own plain window. */
    View infoWindowView;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options) {
            @Override
            public void showInfoWindow() {
                shownMarker = this;
                infoWindowView = null;
                if (infoWindowAdapter != null) {
                    infoWindowView = infoWindowAdapter.getInfoWindow(this);
                    if (infoWindowView == null) {
                        infoWindowView = infoWindowAdapter.getInfoContents(this);
                    }
                }
            }

            @Override
            public void hideInfoWindow() {
                if (shownMarker == this) {
                    shownMarker = null;
                    infoWindowView = null;
                }
            }

            @Override
            public boolean isInfoWindowShown() {
                return shownMarker == this;
            }
        };
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
