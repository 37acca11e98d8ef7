/*
 * Tests DistanceMeasurement.calculateDistance with the test class as its listener, recording
 * "selected" for a warning about the selected stop and the dbId for a warning about any other
 * stop. Items of route R-1 are stored with a type, a place and an arrived flag; at() clears the
 * record, feeds one location and returns the warnings that this fix raised.
 */
package com.brilemex.llegando.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.database.LlegandoDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DistanceMeasurementTest implements DistanceTrackingListener {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LlegandoDataSource db = LlegandoDataSource.getInstance(app);
    private final List<String> warnings = new ArrayList<>();

    public void onShowDistanceWarning() {
        warnings.add("selected");
    }

    public void onServiceStarted() {
    }

    public void onShowNextStopDistanceWarning(String dbId) {
        warnings.add(dbId);
    }

    private String item(String type, String place, int arrived) {
        // Returns the new item's dbId as a string, the form that updateCurrentStop and the
        // warnings use.
        return "" + db.insertItineraryItem("R-1", "{\"item_type\":\"" + type + "\",\"geolocation\":\"" + place + "\"}", arrived, 1);
    }

    private List<String> at(DistanceMeasurement measurement, double lat, double lon) {
        warnings.clear();
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        measurement.calculateDistance(app, location);
        return new ArrayList<>(warnings);
    }

    @Test
    public void closeStopsWarnOnceEachAndTheSelectedOneLeavesAPendingWarning() {
        BaseActivity.getSessionData(app).saveCurrentItinerary(app, "R-1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        db.open();
        // Items: a depot, the selected stop, another stop, a second customer at that stop's place,
        // and a stop already arrived (last argument 1).
        item("DEPOT", "19.4890,-99.1560", 0);
        String selected = item("STOP", "19.4326,-99.1332", 0);
        String other = item("STOP", "19.4270,-99.1677", 0);
        // Another customer at the same place is a stop of its own.
        String neighbour = "" + db.insertItineraryItem("R-1", "{\"item_type\":\"STOP\",\"nid\":\"C-9\",\"geolocation\":\"19.4270,-99.1677\"}", 0, 1);
        item("STOP", "19.4058,-99.1713", 1);
        DistanceMeasurement dm = new DistanceMeasurement(app, this);
        // Marks the selected stop as current; only it leaves a pending warning.
        dm.updateCurrentStop(new ArrayList<>(Arrays.asList(selected)));

        // No warnings at the depot; the fix about 0.0074 degrees (roughly 820 m) north of the
        // selected stop is too far; the arrived stop stays silent.
        assertEquals(Arrays.asList(), at(dm, 19.4890, -99.1560));
        assertEquals(Arrays.asList(), at(dm, 19.4400, -99.1332));
        assertEquals(Arrays.asList(), at(dm, 19.4058, -99.1713));
        assertEquals(Arrays.asList(other), at(dm, 19.4271, -99.1677));
        // Each fix here raised one warning, so a second identical fix warns about the neighbour.
        assertEquals(Arrays.asList(neighbour), at(dm, 19.4271, -99.1677));
        // Warnings for stops that are not selected leave no pending warning.
        assertNull(prefs.getString(DistanceMeasurement.PENDING_WARNING, null));
        assertEquals(Arrays.asList("selected"), at(dm, 19.4327, -99.1332));
        // The selected stop's warning also stores its dbId as pending.
        assertEquals(selected, prefs.getString(DistanceMeasurement.PENDING_WARNING, null));
        assertEquals(Arrays.asList(), at(dm, 19.4327, -99.1332));
        // Repeating fixes at stops already warned about raises nothing.
        assertEquals(Arrays.asList(), at(dm, 19.4271, -99.1677));

        // Postponing tracks the stop again.
        db.updateItineraryItemTrackingState(other, 1);
        // Setting the tracking state back to 1 lets the same stop warn again.
        assertEquals(Arrays.asList(other), at(dm, 19.4270, -99.1677));
        db.close();
    }
}
