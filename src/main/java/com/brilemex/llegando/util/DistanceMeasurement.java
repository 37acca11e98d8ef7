package com.brilemex.llegando.util;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.database.LlegandoDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks each fix of LocationService against the stops of the current route. A stop that is not
 * arrived and still tracked (tracking state 1) warns once when the fix comes within
 * CLOSE_TO_STOP_RADIUS of it; its items then get tracking state 0 until something sets it again
 * (postponing the stop, or a route update).
 */
public class DistanceMeasurement {

    /**
     * Default SharedPreferences key of the dbId whose arrival warning waits for a screen
     * (BaseActivity.checkForPendingDistanceWarning reads and removes it).
     */
    public static final String PENDING_WARNING = "pending_distance_warning";

    private final DistanceTrackingListener listener;
    private ArrayList<String> currentStop = new ArrayList<>();

    public DistanceMeasurement(Context context, DistanceTrackingListener listener) {
        this.listener = listener;
    }

    /**
     * The dbIds of the stop selected on the route screen.
     */
    public void updateCurrentStop(ArrayList<String> dbIds) {
        currentStop = dbIds;
    }

    /**
     * One warning per fix: the selected stop when it is close, else the first close stop in route
     * order. Only STOP items warn; depots have no arrival.
     */
    public void calculateDistance(Context context, Location location) {
        double radius = BaseActivity.getSessionData(context).getDouble("CLOSE_TO_STOP_RADIUS");
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(context);
        dataSource.open();
        List<ItineraryItem> items = dataSource.getItineraryItemList(BaseActivity.getSessionData(context).getCurrentItinerary(context));
        ItineraryItem closeStop = null;
        for (ItineraryItem item : items) {
            if ("STOP".equals(item.item_type) && !item.arrived && item.tracking_state == 1
                    && distanceTo(location, item.geolocation) <= radius
                    && (closeStop == null || currentStop.contains(item.dbId))) {
                closeStop = item;
            }
        }
        if (closeStop != null) {
            // Every item of the stop (same customer at the same place) stops warning, not only the
            // one found.
            for (ItineraryItem item : items) {
                if (item.geolocation.equals(closeStop.geolocation) && item.nid.equals(closeStop.nid)) {
                    dataSource.updateItineraryItemTrackingState(item.dbId, 0);
                }
            }
        }
        dataSource.close();
        if (closeStop == null) {
            return;
        }
        if (currentStop.contains(closeStop.dbId)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PENDING_WARNING, closeStop.dbId).apply();
            listener.onShowDistanceWarning();
        } else {
            listener.onShowNextStopDistanceWarning(closeStop.dbId);
        }
    }

    /**
     * Metres from the fix to a "lat,lon" geolocation.
     */
    private static float distanceTo(Location location, String geolocation) {
        String[] point = geolocation.split(",");
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                Double.parseDouble(point[0]), Double.parseDouble(point[1]), results);
        return results[0];
    }
}
