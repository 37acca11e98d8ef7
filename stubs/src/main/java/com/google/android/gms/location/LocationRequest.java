package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (the real one needs the Google Play services
 * app, which this host lacks). FusedLocationProviderClient turns it into a LocationManager request:
 * the fastest interval (or the interval when no fastest one is set) is the minimum time between
 * fixes, and high accuracy asks the GPS provider.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = -1;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getMinTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }

    String getProvider() {
        return priority == PRIORITY_HIGH_ACCURACY ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
    }
}
