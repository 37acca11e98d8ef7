/*
 * Robolectric tests of LocationService and PendingDataService: a fix is sent as a trackpoint,
 * arriving near the selected stop asks once whether the driver arrived, a warning waits while the
 * route screen is paused and becomes a notification once it is stopped, and the foreground
 * notification goes when tracking stops on versions before Android O. The last test uploads queued
 * events, a photo and a signature after one failed attempt and checks the route screen's network
 * mark. route() must run first in each test, since it sets up the server and the received folder
 * that teardown and receivedText rely on.
 */
package com.brilemex.llegando.services;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.activities.ItineraryActivity;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.DistanceMeasurement;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final LlegandoDataSource db = LlegandoDataSource.getInstance(app);
    private LlegandoServer server;
    /**
     * Folder where the server writes what it receives, read back through receivedText.
     */
    private File received;

    @After
    public void stopServer() {
        server.stop();
        db.close();
    }

    /** chofer's route screen, its route stored. */
    private ActivityController<ItineraryActivity> route() throws Exception {
        received = folder.newFolder();
        server = Screens.startServer(received);
        // Fine location is granted so the location service can run under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db.open();
        return Screens.openRoute("chofer", "1234");
    }

    private String receivedText(String name) throws Exception {
        // Reads a file the server wrote as UTF-8 text.
        return new String(Files.readAllBytes(new File(received, name).toPath()), "UTF-8");
    }

    @Test
    public void aFixIsSentAsTrackpointAndAFixAtTheSelectedStopAsksForArrivalOnce() throws Exception {
        ActivityController<ItineraryActivity> route = route();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The service is created and started by hand rather than by the route screen.
        service.onStartCommand(null, 0, 1);
        Screens.fix(19.5000, -99.2000, 1);
        // Waits until the service's jobScheduler exists and reports stop before checking what the
        // server received.
        Screens.await(() -> service.jobScheduler != null && service.jobScheduler.stop);
        assertTrue(receivedText("trackpoints.jsonl").contains("19.5"));
        // The sent trackpoint no longer waits in the local queue.
        assertTrue(db.getTrackpointsToSend().isEmpty());
        // No stop is selected yet, so no arrival dialog exists.
        assertNull(ShadowDialog.getLatestDialog());

        // The route screen selects stop C-001 (dbId 2); the driver reaches it.
        app.sendBroadcast(new Intent("com.brilemex.llegando.STOP_ID_UPDATE").putExtra("stop", new ArrayList<>(Arrays.asList("2"))));
        shadowOf(getMainLooper()).idle();
        // Away from the screen, the warning waits for it.
        route.pause();
        Screens.fix(19.4326, -99.1332, 2);
        // While the screen is paused, the warning is kept under PENDING_WARNING with the stop's
        // dbId.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString(DistanceMeasurement.PENDING_WARNING, null));
        route.resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Resuming shows the pending question, naming the stop.
        assertEquals("¿Llegaste a Abarrotes La Esperanza?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Screens.fix(19.4327, -99.1333, 3);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // After the driver answers no, a further fix at the stop raises no new dialog, so the
        // question is asked once.
        assertTrue(!dialog.isShowing());

        // With no screen showing, the warning for another stop is a notification that opens the route screen on it.
        route.pause().stop();
        // Warns about stop 3 directly, with the route screen paused and stopped.
        service.onShowNextStopDistanceWarning("3");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ItineraryActivity.class.getName(), open.getComponent().getClassName());
        // The notification's intent opens ItineraryActivity with the stop's dbId in the
        // "parameter" extra.
        assertEquals("3", open.getStringExtra("parameter"));
    }

    @Test
    public void stoppingTrackingBeforeAndroidOTakesItsNotificationAway() throws Exception {
        route();
        int sdk = Build.VERSION.SDK_INT;
        // Fakes API level 25 (N_MR1); the finally block restores the real level so later tests are
        // not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            LocationService service = Robolectric.buildService(LocationService.class).create().get();
            service.onStartCommand(null, 0, 1);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            service.onDestroy();
            // onDestroy removes the tracking notification on this API level.
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void queuedEventsWithPhotosAndSignaturesReachTheServerAndTheNetMarkShowsIt() throws Exception {
        ItineraryActivity route = route().get();
        ImageView netState = route.findViewById(R.id.toolbar_net_state);
        // An empty temporary file serves as the photo.
        List<String> photos = Arrays.asList(folder.newFile("foto.jpg").getPath());
        String date = "2026-12-17 10:31:00";
        db.insertDeliveryEvents("101", date, "ARRIVAL", null, null, null, null, date, "María", "NID", null, true);
        // A report draft, queued when the stop is finished, with a signature.
        int ok = (int) db.insertDeliveryEvents("101", date, "OK", "Entregado", "", null, "[]", date, "María", "NID", photos, false);
        db.updateDeliveryEventsSendStatus(ok, photos, true, date, null);
        // Adds a signature for the OK event, queued for upload.
        db.insertSignature(ok, "101", folder.newFile("firma.png").getPath(), "", false);
        PendingDataService uploader = Robolectric.buildService(PendingDataService.class).create().get();

        server.stop();
        uploader.onHandleIntent(new Intent());
        shadowOf(getMainLooper()).idle();
        // With the server down, the net mark turns red and both events stay queued.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), netState.getColorFilter());
        assertEquals(2, db.getDeliveryEventsToSend().size());

        // Restarted on port 8089 with the same received folder, so the next upload lands where
        // receivedText reads.
        server = LlegandoServer.start(8089, new File("stubs/server/data"), received);
        uploader.onHandleIntent(new Intent());
        shadowOf(getMainLooper()).idle();
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), netState.getColorFilter());
        String events = receivedText("events.jsonl");
        // The ARRIVAL reaches the server before the OK event.
        assertTrue(events.contains("ARRIVAL") && events.indexOf("ARRIVAL") < events.indexOf("\"OK\""));
        assertEquals(1, new File(received, "photos").list().length);
        assertEquals(1, new File(received, "signatures").list().length);
        assertTrue(db.getDeliveryEventsToSend().isEmpty());
        // After a successful upload, both the event queue and the signature queue are empty.
        assertTrue(db.getSignaturesToSend().isEmpty());
    }
}
