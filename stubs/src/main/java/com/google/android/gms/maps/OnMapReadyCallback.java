package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (the real maps need the Google Play services app,
 * which this host lacks).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
