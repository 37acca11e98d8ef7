/*
 * Opens MapsActivity for one stop and checks the map through the GoogleMap received from
 * getMapAsync and through the activity's marker fields. Screens.fix feeds GPS fixes through the
 * shadow LocationManager. Each fix moves the own-position marker, and the camera moves according
 * to the mode chosen with the buttons. view3 fits both points (the camera lands on their
 * midpoint), view4 holds the destination, and view5 follows each fix. The last test checks the
 * result intent each of the driver's choices returns.
 */
package com.brilemex.llegando.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.DistanceMeasurement;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Item 101, stop C-001. Its geolocation is a "lat,lon" string, and the destination marker is
     * expected at 19.4326, -99.1332.
     */
    private static final String STOP = "{\"itinerary_item_id\":101,\"item_type\":\"STOP\",\"nid\":\"C-001\",\"title\":\"Abarrotes La Esperanza\","
            + "\"subtitle\":\"Av. Juárez 100, Centro\",\"geolocation\":\"19.4326,-99.1332\",\"arrives_at\":\"2026-12-17 10:30:00\"}";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the getMapAsync callback registered in open.
     */
    private GoogleMap map;

    private MapsActivity open(int arrived) {
        return open(arrived, STOP);
    }

    /** As ListViewAdapter.openMap opens it. */
    private MapsActivity open(int arrived, String json) {
        // Location permission is granted before setup, so the activity can ask for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ItineraryItemNew stop = new ItineraryItemNew(new ItineraryItem("2", "R-1", json, arrived, 1));
        // arrives_at is copied from the stop's first package onto the item.
        stop.setArrives_at(stop.getFirstPack().getArrives_at());
        Intent intent = new Intent(app, MapsActivity.class).putExtra("itinerary-item", stop);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        return maps;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void assertAt(double lat, double lon, LatLng point) {
        // A tolerance of 1e-6 degrees absorbs rounding in the midpoints checked below.
        assertEquals(lat, point.latitude, 1e-6);
        assertEquals(lon, point.longitude, 1e-6);
    }

    @Test
    public void markersFollowTheFixAndTheZoomButtonsMoveTheCamera() {
        MapsActivity maps = open(0);
        Screens.fix(19.4000, -99.1000, 1);
        assertEquals(2, map.getMarkers().size());
        assertAt(19.4000, -99.1000, maps.mMyLocationMarker.getPosition());
        assertAt(19.4326, -99.1332, maps.mDestinationMarker.getPosition());
        // Both points fitted: the camera is on the bounds' centre.
        assertAt(19.4163, -99.1166, map.getCameraTarget());
        Screens.fix(19.4200, -99.1200, 2);
        assertAt(19.4200, -99.1200, maps.mMyLocationMarker.getPosition());
        // The second fix fits again: (19.4200 + 19.4326) / 2 = 19.4263 and (-99.1200 - 99.1332) /
        // 2 = -99.1266.
        assertAt(19.4263, -99.1266, map.getCameraTarget());

        click(maps, R.id.view4);
        assertAt(19.4326, -99.1332, map.getCameraTarget());
        // Centred on the destination, a new fix leaves the camera alone.
        Screens.fix(19.4100, -99.1100, 3);
        assertAt(19.4326, -99.1332, map.getCameraTarget());
        click(maps, R.id.view5);
        assertAt(19.4100, -99.1100, map.getCameraTarget());
        // Following my position, the camera goes with each fix.
        Screens.fix(19.4150, -99.1150, 4);
        assertAt(19.4150, -99.1150, map.getCameraTarget());
        click(maps, R.id.view3);
        // view3 fits both points again: (19.4150 + 19.4326) / 2 = 19.4238 and (-99.1150 - 99.1332)
        // / 2 = -99.1241.
        assertAt(19.4238, -99.1241, map.getCameraTarget());
    }

    @Test
    public void aStopWithAZeroCoordinateGetsNoDestinationAndTheFixStillShows() {
        // A latitude of 0 in the stop's geolocation leaves it without a destination marker; only
        // the fix's marker appears.
        MapsActivity maps = open(0, STOP.replace("19.4326,-99.1332", "0,-99.1332"));
        Screens.fix(19.4000, -99.1000, 1);
        assertEquals(1, map.getMarkers().size());
        assertAt(19.4000, -99.1000, maps.mMyLocationMarker.getPosition());
        assertNull(maps.mDestinationMarker);
    }

    @Test
    public void theButtonsAndAnArrivalWarningReturnTheDriversChoice() {
        // An arrival warning of a stored stop while the map is open answers "arrived".
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        // The stored row's id, as a string, is what the PENDING_WARNING preference holds for the
        // warning below.
        String dbId = "" + db.insertItineraryItem("R-1", STOP, 0, 1);
        db.close();
        MapsActivity warned = open(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DistanceMeasurement.PENDING_WARNING, dbId).apply();
        // A distance-tracking broadcast with the distance-update command, sent while
        // PENDING_WARNING names a stored stop, makes the open map return KEY_ARRIVED.
        app.sendBroadcast(new Intent("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE")
                .putExtra("parameter", "com.brilemex.llegando.COMMAND_DISTANCE_UPDATE"));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(warned).getResultIntent().getBooleanExtra(MapsActivity.KEY_ARRIVED, false));

        MapsActivity notArrived = open(0);
        // For a stop not yet arrived, the report button is hidden. "At location" returns RESULT_OK
        // with KEY_ARRIVED true and finishes the map.
        assertEquals(View.GONE, notArrived.findViewById(R.id.itinerary_report).getVisibility());
        click(notArrived, R.id.itinerary_at_location);
        ShadowActivity result = shadowOf(notArrived);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertTrue(result.getResultIntent().getBooleanExtra(MapsActivity.KEY_ARRIVED, false));
        assertTrue(notArrived.isFinishing());

        MapsActivity report = open(1);
        assertEquals(View.GONE, report.findViewById(R.id.itinerary_at_location).getVisibility());
        // For an arrived stop, the report button returns OPTION EVENT_REPORT and the stop itself
        // as itineraryItem.
        click(report, R.id.itinerary_report);
        Intent data = shadowOf(report).getResultIntent();
        assertEquals(ItineraryActivity.EVENT_REPORT, data.getIntExtra("OPTION", -1));
        assertEquals("C-001", ((ItineraryItemNew) data.getParcelableExtra("itineraryItem")).nid);

        MapsActivity later = open(1);
        // "Back later" returns OPTION EVENT_BACK_LATER.
        click(later, R.id.itinerary_back_later);
        assertEquals(ItineraryActivity.EVENT_BACK_LATER, shadowOf(later).getResultIntent().getIntExtra("OPTION", -1));

    }
}
