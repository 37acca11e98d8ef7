package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback (the real one needs the Google Play services
 * app, which this host lacks). Receives the fixes FusedLocationProviderClient hands on.
 */
public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult locationResult);
}
