package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient. The real one only talks to the
 * Google Play services app, which this host (Robolectric) lacks. This one hands each request on to
 * Android's LocationManager with a LocationListener on the given Looper (the calling thread's when
 * null), so fixes given to the phone (ShadowLocationManager.simulateLocation) reach the callback.
 * Requesting again with the same callback replaces its request.
 */
@SuppressWarnings({"MissingPermission"})
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = listeners.get(callback);
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(new LocationResult(location));
                }
            };
            listeners.put(callback, listener);
        }
        locationManager.requestLocationUpdates(request.getProvider(), request.getMinTime(), 0, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
