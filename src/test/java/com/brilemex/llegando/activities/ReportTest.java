/*
 * Robolectric tests for the screens that report a stop's outcome: ReportBackLaterActivity for
 * postponing, and ReportActivity, which DeliveryActivity opens for a package's result. Each test
 * starts a stub server in its own temporary folder, opens the route and stores a current GPS fix.
 * Helpers then build a screen from a stop found in the local database. The camera is simulated by
 * writing a grey JPEG into the file the capture intent names and returning RESULT_OK. Stored
 * DeliveryEvent records are read back from the database. Configuration keys are rewritten in the
 * session preferences before a screen is built, so that screen sees them.
 */
package com.brilemex.llegando.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.ImageHelper;
import com.brilemex.llegando.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.imageio.ImageIO;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reports of a stop: postponing with a stamped photo (7b, 17), and each package's outcome (8). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the stamp's text is drawn into real pixels
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Gives each test fresh folders, and the stub server's data lives in one of them, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LlegandoServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The order matters: the provider cache is reset before anything creates file URIs, the route
     * is opened once the server is up, and the fix is stored last so photos taken in the test have
     * a current location.
     */
    @Before
    public void openRoute() throws Exception {
        // FileProvider keeps the first test's folders in a static cache; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        server = Screens.startServer(folder.newFolder());
        Screens.openRoute("chofer", "1234");
        // A fix dated now; the stale-fix test shows that an hour-old fix makes a photo wait on a
        // confirmation dialog.
        locate(System.currentTimeMillis());
    }

    /** Stores a fix taken at time, as LocationService would. */
    private void locate(long time) {
        // The fixed coordinates 19.4271, -99.1676 show up in the expected stamp as
        // lat:19.427,lon:-99.168.
        Location fix = new Location("gps");
        fix.setLatitude(19.4271);
        fix.setLongitude(-99.1676);
        fix.setTime(time);
        Util.saveLastLocation(app, Util.createPositionString(fix));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Changes a key of the stored server configuration, as SessionData keeps it. */
    private void configure(String key, Object value) throws Exception {
        // Mode 0 is MODE_PRIVATE; the file name and key must match what the session code reads.
        SharedPreferences prefs = app.getSharedPreferences("llegando_session", 0);
        // Starts from an empty object when nothing is stored yet; put replaces any earlier value
        // of the key.
        JSONObject configuration = new JSONObject(prefs.getString("configuration", "{}")).put(key, value);
        // commit writes synchronously, so a screen built right after this call reads the new
        // value.
        prefs.edit().putString("configuration", configuration.toString()).commit();
    }

    /**
     * Looks up the stop whose nid matches among the consolidated items of the session's current
     * route, and builds an intent carrying the stop and its itinerary id. It throws an
     * AssertionError naming the nid if the route has no such stop.
     */
    private Intent open(Class<?> screen, String nid) {
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        String route = BaseActivity.getSessionData(app).getCurrentItinerary(app);
        for (ItineraryItemNew stop : Util.consolidateItems(db.getItineraryItemList(route))) {
            if (nid.equals(stop.nid)) {
                db.close();
                return new Intent(app, screen).putExtra("itineraryId", stop.itinerary_id).putExtra("itineraryItem", stop);
            }
        }
        throw new AssertionError(nid);
    }

    /**
     * Stop C-001, whose two packages are reported through DeliveryActivity.
     */
    private DeliveryActivity delivery() {
        return Robolectric.buildActivity(DeliveryActivity.class, open(DeliveryActivity.class, "C-001")).setup().get();
    }

    /**
     * Stop C-002, which consolidates packages 102 and 103.
     */
    private ReportBackLaterActivity later() {
        return Robolectric.buildActivity(ReportBackLaterActivity.class, open(ReportBackLaterActivity.class, "C-002")).setup().get();
    }

    /** Opens the report DeliveryActivity starts for the package's outcome button. */
    private ReportActivity report(int button) {
        // The outcome button starts ReportActivity for a result, and that recorded intent is used
        // to build the report screen.
        DeliveryActivity delivery = delivery();
        delivery.findViewById(button).performClick();
        return Robolectric.buildActivity(ReportActivity.class, shadowOf(delivery).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * The boolean picks which stored event is read; the tests read queued events with false and
     * drafts with true.
     */
    private DeliveryEvent event(String itemId, boolean draft) {
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        DeliveryEvent event = db.getDeliveryEvent(itemId, draft);
        db.close();
        return event;
    }

    /**
     * A uniform grey JPEG. Using the same writer for the camera output and for the expected image
     * is what lets the stamped bytes be compared exactly.
     */
    private static void writeGreyPhoto(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "jpg", file);
    }

    /** The camera writes a 2000x1500 photo; returns that file once stamped. */
    private static File takePhoto(Activity screen) throws Exception {
        // Counts the strip's children first, so the wait below looks for the slot this photo adds
        // rather than for one that already exists.
        ViewGroup wrapper = screen.findViewById(R.id.images_wrapper);
        int before = wrapper.getChildCount();
        File file = shoot(screen, 2000, 1500);
        // Waits until a child exists at the old count and is an ImageView, so a child of another
        // type in that slot does not end the wait.
        Screens.await(() -> wrapper.getChildCount() > before && wrapper.getChildAt(before) instanceof ImageView);
        return file;
    }

    /** The camera writes a width x height photo into the file the intent names and hands it back. */
    private static File shoot(Activity screen, int width, int height) throws Exception {
        // Steps: tap add-image, take the capture intent the screen started, write the picture into
        // its output file, then deliver RESULT_OK with no data intent. The screen must therefore
        // find the photo through the file it named itself.
        screen.findViewById(R.id.toolbar_add_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri is mapped back to a file by its last path segment inside the app's external
        // Pictures folder.
        File file = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        // The screen must have created the target file before starting the camera.
        assertTrue(file.exists());
        writeGreyPhoto(file, width, height);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return file;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message of the most recent dialog of any kind.
     */
    private static String popup() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void postponingStoresTheEventsWithTheStampedPhoto() throws Exception {
        // opened and shown bracket the moment the screen is built; the stamp's time is taken
        // somewhere between the two.
        long opened = System.currentTimeMillis();
        ReportBackLaterActivity later = later();
        long shown = System.currentTimeMillis();
        View submit = later.findViewById(R.id.delivery_submit);
        // Submit stays hidden until a photo is attached.
        assertEquals(View.GONE, submit.getVisibility());
        assertEquals(later.getString(R.string.error_no_images), text(later, R.id.alert_images_loaded));
        // One summary row for each of the stop's two packages.
        assertEquals(2, ((ViewGroup) later.findViewById(R.id.itinerary_summary_body)).getChildCount());

        File photo = takePhoto(later);
        assertEquals(View.VISIBLE, submit.getVisibility());
        BufferedImage stamped = ImageIO.read(photo);
        // A 2000x1500 photo resized to width 1024 keeps its 4:3 ratio: 1500 * 1024 / 2000 = 768.
        assertEquals(1024, stamped.getWidth());
        assertEquals(768, stamped.getHeight());
        // Counts pixels in the bottom band (rows 700 to 767, columns 0 to 599) whose low byte, the
        // blue channel, is over 200. Grey is far darker, so light pixels there come from the
        // stamped text.
        int light = 0;
        for (int y = 700; y < 768; y++) {
            for (int x = 0; x < 600; x++) light += (stamped.getRGB(x, y) & 0xff) > 200 ? 1 : 0;
        }
        assertTrue(light > 500);
        // The same photo stamped with the city the server names, the fix and the screen's time.
        byte[] bytes = Files.readAllBytes(photo.toPath());
        boolean same = false;
        // Each bracket time is formatted and tried in turn, so the check passes if the formatted
        // time changes between opened and shown.
        for (long time : new long[]{opened, shown}) {
            File expected = folder.newFile();
            writeGreyPhoto(expected, 2000, 1500);
            ImageHelper.addTextAndResizeImage(app, "Ciudad de México lat:19.427,lon:-99.168 " + Util.datetimeFormater(time), expected.getPath(), 1024);
            // |= keeps true once either candidate matches byte for byte.
            same |= Arrays.equals(Files.readAllBytes(expected.toPath()), bytes);
        }
        assertTrue(same);

        ((EditText) later.findViewById(R.id.delivery_partial_comments)).setText("Cerrado");
        // Submitting finishes with RESULT_OK. Both packages get a queued POSTPONED event and a
        // draft, but the photo is attached only to the event for package 102.
        submit.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(later).getResultCode());
        DeliveryEvent queued = event("102", false);
        assertEquals("POSTPONED", queued.status);
        assertEquals("Cerrado", queued.comment);
        assertEquals(Collections.singletonList(photo.getAbsolutePath()), queued.photosPaths);
        assertTrue(event("103", false).photosPaths.isEmpty());
        assertEquals("POSTPONED", event("102", true).status);
        assertEquals("POSTPONED", event("103", true).status);
    }

    @Test
    public void successIsStoredOnTheStopWhenItNeedsNeitherReasonNorPhoto() throws Exception {
        // With the default configuration, success needs a reason, so it opens ReportActivity with
        // state 1.
        DeliveryActivity withReasons = delivery();
        withReasons.findViewById(R.id.button_success).performClick();
        Intent report = shadowOf(withReasons).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("state", 0));

        // Configured before the second screen is built; with no success reasons, success writes
        // the draft directly and starts no screen.
        configure("SUCCESS_REASONS", new JSONArray());
        DeliveryActivity delivery = delivery();
        delivery.findViewById(R.id.button_success).performClick();
        assertNull(shadowOf(delivery).getNextStartedActivity());
        DeliveryEvent draft = event("101", true);
        assertEquals("OK", draft.status);
        // The draft records the full ordered quantities, 3 and 2, for the two demand lines.
        assertEquals("[{\"demand_detail_id\":1,\"quantity\":3},{\"demand_detail_id\":2,\"quantity\":2}]", draft.demands);
        assertNull(event("101", false));
        // Nothing is queued yet, and the signature button is shown next.
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.delivery_sign).getVisibility());
    }

    @Test
    public void partialNeedsAPhotoAndAReasonAndKeepsTheChangedQuantities() throws Exception {
        // A partial report starts with submit hidden and the no-images alert, and needs a photo
        // before submit appears.
        ReportActivity report = report(R.id.button_partial);
        View submit = report.findViewById(R.id.delivery_submit);
        assertEquals(View.GONE, submit.getVisibility());
        assertEquals(report.getString(R.string.error_no_images), text(report, R.id.alert_images_loaded));
        File photo = takePhoto(report);
        assertEquals(View.VISIBLE, submit.getVisibility());

        // Partial allows less than ordered, never more: Agua 3 -> 2, Refresco 2 -> 0.
        ViewGroup rows = report.findViewById(R.id.demand_body);
        // Agua is ordered at 3, so plus starts hidden at the maximum. One minus gives 2 and shows
        // plus again.
        rows.getChildAt(0).findViewById(R.id.demand_quan).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View plus = dialog.findViewById(R.id.quantity_plus);
        assertEquals(View.INVISIBLE, plus.getVisibility());
        dialog.findViewById(R.id.quantity_minus).performClick();
        assertEquals("2", ((EditText) dialog.findViewById(R.id.quantity_edit)).getText().toString());
        assertEquals(View.VISIBLE, plus.getVisibility());
        dialog.findViewById(R.id.dialog_accept).performClick();
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.demand_quan)).getText().toString());
        View refresco = rows.getChildAt(1).findViewById(R.id.demand_quan);
        // Refresco goes 2 -> 1 -> 0, and minus is hidden once the value reaches zero.
        refresco.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.quantity_minus).performClick();
        dialog.findViewById(R.id.quantity_minus).performClick();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.quantity_minus).getVisibility());
        dialog.findViewById(R.id.dialog_accept).performClick();
        // Reopening shows the accepted 0 with minus still hidden; cancel keeps the value.
        refresco.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.quantity_minus).getVisibility());
        dialog.findViewById(R.id.dialog_cancel).performClick();
        // A cleared field counts as 0.
        refresco.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.quantity_edit)).setText("");
        // Plus on an empty field yields 1, so an empty field is read as 0.
        dialog.findViewById(R.id.quantity_plus).performClick();
        assertEquals("1", ((EditText) dialog.findViewById(R.id.quantity_edit)).getText().toString());
        ((EditText) dialog.findViewById(R.id.quantity_edit)).setText("");
        // Accepting an empty field stores 0 and closes the dialog.
        dialog.findViewById(R.id.dialog_accept).performClick();
        assertEquals("0", ((TextView) refresco).getText().toString());
        assertFalse(dialog.isShowing());

        // With no reason chosen, submit shows error_submit and the screen stays open.
        submit.performClick();
        assertEquals(report.getString(R.string.error_submit), popup());
        assertFalse(report.isFinishing());

        ((Spinner) report.findViewById(R.id.delivery_spinner_partial)).setSelection(1);
        // Runs the main looper so the spinner's selection callback reaches the screen before
        // submitting.
        shadowOf(getMainLooper()).idle();
        ((EditText) report.findViewById(R.id.delivery_partial_comments)).setText("Faltó mercancía");
        submit.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());
        // The result intent carries the package. Its last event is the draft, and that draft has
        // the same id as the one stored for package 101.
        ItineraryPackage pack = shadowOf(report).getResultIntent().getParcelableExtra("package");
        DeliveryEvent draft = pack.getLastDeliveryEvent();
        assertEquals("PARTIAL", draft.status);
        assertEquals("Producto dañado", draft.reason);
        assertEquals("Faltó mercancía", draft.comment);
        assertEquals("[{\"demand_detail_id\":1,\"quantity\":2},{\"demand_detail_id\":2,\"quantity\":0}]", draft.demands);
        assertEquals(Collections.singletonList(photo.getAbsolutePath()), draft.photosPaths);
        assertEquals(draft.id, event("101", true).id);
    }

    @Test
    public void failureReportsNothingDeliveredAndRefusesPhotosOverTheMaximum() throws Exception {
        // A limit of one photo, set before the report screen is built.
        configure("MAX_PHOTOS_ON_FAILURE", 1);
        ReportActivity report = report(R.id.button_failure);
        ViewGroup rows = report.findViewById(R.id.demand_body);
        TextView agua = rows.getChildAt(0).findViewById(R.id.demand_quan);
        // A failure shows every quantity as 0, and tapping a quantity opens no editor.
        assertEquals("0", agua.getText().toString());
        agua.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        File photo = takePhoto(report);
        // A second photo over the limit starts no camera and shows the limit, here 1, in the error
        // message.
        report.findViewById(R.id.toolbar_add_image).performClick();
        assertNull(shadowOf(report).getNextStartedActivityForResult());
        assertEquals(report.getString(R.string.error_max_images_failure, 1), popup());

        ((Spinner) report.findViewById(R.id.delivery_spinner_partial)).setSelection(0);
        shadowOf(getMainLooper()).idle();
        report.findViewById(R.id.delivery_submit).performClick();
        DeliveryEvent draft = event("101", true);
        assertEquals("ERROR", draft.status);
        assertEquals("Cliente ausente", draft.reason);
        assertEquals("[{\"demand_detail_id\":1,\"quantity\":0},{\"demand_detail_id\":2,\"quantity\":0}]", draft.demands);
        assertEquals(Collections.singletonList(photo.getAbsolutePath()), draft.photosPaths);
    }

    @Test
    public void photosKeepTheOrderTheyWereTakenInWhenTheFirstWaitsForAStaleFix() throws Exception {
        // The same sequence runs on both screens that take photos.
        for (Activity screen : new Activity[]{report(R.id.button_partial), later()}) {
            ViewGroup wrapper = screen.findViewById(R.id.images_wrapper);
            // A fix one hour old (3600000 ms) makes the first photo wait on a confirmation dialog,
            // which is kept so it can be answered later.
            locate(System.currentTimeMillis() - 3600000);
            shoot(screen, 400, 200);
            android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            locate(System.currentTimeMillis());
            // The second photo, taken with a fresh fix, is tall (200x400); it lands in slot 1
            // while slot 0 is still waiting.
            shoot(screen, 200, 400);
            Screens.await(() -> wrapper.getChildAt(1) instanceof ImageView);
            // Confirming lets the waiting wide photo fill slot 0, so the strip keeps the order in
            // which the photos were taken.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.await(() -> wrapper.getChildAt(0) instanceof ImageView && wrapper.getChildAt(1) instanceof ImageView);
            // The wide first photo leads the strip, as it leads the list that preview and delete use.
            ImageView first = (ImageView) wrapper.getChildAt(0);
            assertTrue(first.getDrawable().getIntrinsicWidth() > first.getDrawable().getIntrinsicHeight());
        }
    }

    @Test
    public void aPhotoTakenWithoutAKnownLocationIsDropped() throws Exception {
        // An empty stored location means no fix is known.
        Util.saveLastLocation(app, "");
        for (Activity screen : new Activity[]{report(R.id.button_partial), later()}) {
            File photo = shoot(screen, 400, 200);
            // Runs queued main-thread work so the warning dialog is showing before it is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(app.getString(R.string.gps_no_last_location), popup());
            // The photo is discarded: the strip stays empty, the no-images text shows and the file
            // is deleted.
            assertEquals(0, ((ViewGroup) screen.findViewById(R.id.images_wrapper)).getChildCount());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.no_images_text).getVisibility());
            assertFalse(photo.exists());
        }
    }
}
