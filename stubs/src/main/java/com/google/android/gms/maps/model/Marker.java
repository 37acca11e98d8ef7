package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (the real maps need the Google Play services app, which this
 * host lacks): a position, a title and an icon kept by the GoogleMap stand-in.
 */
public final class Marker {
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
