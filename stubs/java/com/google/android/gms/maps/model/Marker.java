// Stand-in for Google Maps' Marker: a marker on a GoogleMap. The map it belongs to keeps which
// marker's info window is shown. Not the real library.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private final String id;
    final LatLng position;
    private final String title;
    private final String snippet;

    /** Made by GoogleMap.addMarker only. */
    protected Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();
}
