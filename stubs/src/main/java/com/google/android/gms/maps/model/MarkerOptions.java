package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (the real maps need the Google Play services app, which
 * this host lacks).
 */
public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
