package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationResult (the real one needs the Google Play services
 * app, which this host lacks): the fix LocationManager delivered.
 */
public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
