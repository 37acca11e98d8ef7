/*
 * Robolectric tests for the route list screen, ItineraryActivity, driven against a stub server
 * started in a temporary folder. Each test taps a row's card buttons with fixes stored at the
 * fixture's depot or customer coordinates, answers the dialogs, and checks the queued or draft
 * events, the arrival flags and the rows left in the list. Configuration keys are rewritten in the
 * session preferences to switch screens on or off. The last test checks the intents that hand
 * directions, calls, mail and image previews to other screens or apps.
 */
package com.brilemex.llegando.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.ImageDialogFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Route events driven from the route screen: start, arrival, postponement, finishing a stop and the route. */
@RunWith(RobolectricTestRunner.class)
public class RouteEventsTest {
    /**
     * Coordinates as "lat,lon" strings, parsed by at; C001 also appears in the navigation URI.
     */
    private static final String DEPOT = "19.4890,-99.1560", C001 = "19.4326,-99.1332", C002 = "19.4270,-99.1677";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LlegandoServer server;
    private ItineraryActivity route;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void open() throws Exception {
        server = Screens.startServer(folder.newFolder());
        // The open route screen that every helper below reads and taps.
        route = Screens.openRoute("chofer", "1234").get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void at(String geolocation) {
        at(geolocation, 0);
    }

    /** A fix at "lat,lon" taken age ms ago, as LocationService would store it. */
    private void at(String geolocation, long age) {
        // Splits on the comma into latitude and longitude.
        String[] p = geolocation.split(",");
        Location l = new Location("gps");
        l.setLatitude(Double.parseDouble(p[0]));
        l.setLongitude(Double.parseDouble(p[1]));
        l.setAccuracy(10);
        // A positive age back-dates the fix; for example, 10 * 60 * 1000 gives a fix ten minutes
        // old.
        l.setTime(System.currentTimeMillis() - age);
        Util.saveLastLocation(app, Util.createPositionString(l));
    }

    /** Selects a row as the driver taps it, then clicks a button of its card. */
    private void click(int position, int button) {
        // performItemClick selects the row as a tap would, and setSelection scrolls to it. Idling
        // before the button click lets the card show that row; idling after runs the dialogs or
        // work the click posts.
        ListView list = route.findViewById(R.id.itinerary_listView);
        list.performItemClick(null, position, position);
        list.setSelection(position);
        shadowOf(getMainLooper()).idle();
        route.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private ItineraryItemNew stop(int position) {
        return (ItineraryItemNew) ((ListView) route.findViewById(R.id.itinerary_listView)).getAdapter().getItem(position);
    }

    private int rows() {
        return ((ListView) route.findViewById(R.id.itinerary_listView)).getAdapter().getCount();
    }

    private DeliveryEvent event(String itemId, boolean draft) {
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        DeliveryEvent e = db.getDeliveryEvent(itemId, draft);
        db.close();
        return e;
    }

    /**
     * Looks the item up by its database id, not its item id; in this fixture item 101's row has db
     * id "2".
     */
    private boolean arrived(String dbId) {
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        boolean arrived = db.getItineraryItem(dbId).arrived;
        db.close();
        return arrived;
    }

    /** The latest support dialog's message; its positive button is pressed when confirm. */
    private String dialog(boolean confirm) {
        // The message is read before a button is pressed, since pressing dismisses the dialog.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return message;
    }

    /** Changes the stored server configuration as SessionData keeps it. */
    private void configure(String key, Object value) throws Exception {
        android.content.SharedPreferences prefs = app.getSharedPreferences("llegando_session", Context.MODE_PRIVATE);
        JSONObject config = new JSONObject(prefs.getString("configuration", "{}")).put(key, value);
        prefs.edit().putString("configuration", config.toString()).commit();
    }

    @Test
    public void startingAtTheDepotQueuesStartAndDropsTheDepot() {
        // Starting at the depot queues START for item 100. The depot row then leaves the list, so
        // 5 rows remain with C-001 first.
        at(DEPOT);
        click(0, R.id.itinerary_at_depot);
        assertEquals("START", event("100", false).status);
        assertEquals(5, rows());
        assertEquals("C-001", stop(0).nid);
    }

    @Test
    public void arrivingNearMarksEveryPackageAndTheNextCustomerAtThePlace() {
        // Near C-002, tapping row 2 opens no dialog and queues ARRIVAL for 102, 103 and 104. Those
        // three are the only events queued, and db ids 3 to 5 are flagged arrived.
        at(C002);
        click(2, R.id.itinerary_at_location);
        assertNull(ShadowDialog.getLatestDialog());
        for (String id : new String[]{"102", "103", "104"}) {
            assertEquals("ARRIVAL", event(id, false).status);
        }
        assertTrue(arrived("3") && arrived("4") && arrived("5"));
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        assertEquals(3, db.getDeliveryEventsToSend().size());
        db.close();
        // Item 101 and db id 6 are left untouched.
        assertNull(event("101", false));
        assertFalse(arrived("6"));
    }

    @Test
    public void arrivingAwayOrWithoutLocationAsksFirst() {
        // With no fix, tapping arrival warns about the missing location; answering no queues
        // nothing.
        click(1, R.id.itinerary_at_location);
        assertEquals(route.getString(R.string.gps_no_last_location), dialog(false));
        // A fix ten minutes old gets a different warning, and declining it also queues nothing.
        at(C001, 10 * 60 * 1000);
        click(1, R.id.itinerary_at_location);
        assertEquals(route.getString(R.string.updating_last_location), dialog(false));
        assertNull(event("101", false));
        // A fresh fix at C-002 while tapping C-001 warns that the driver is away; confirming still
        // records the arrival.
        at(C002);
        click(1, R.id.itinerary_at_location);
        assertEquals(route.getString(R.string.gps_away), dialog(true));
        assertEquals("ARRIVAL", event("101", false).status);
        assertTrue(arrived("2"));
    }

    @Test
    public void postponingOpensTheReportOrQueuesItWithoutPhotos() throws Exception {
        at(C001);
        click(1, R.id.itinerary_at_location);
        // Postponing after arriving asks for confirmation, then opens the postponing screen with
        // request code 11103; the arrival stays the latest queued event.
        click(1, R.id.itinerary_back_later);
        assertEquals(route.getString(R.string.gps_close), dialog(true));
        ShadowActivity.IntentForResult report = shadowOf(route).getNextStartedActivityForResult();
        assertEquals(ReportBackLaterActivity.class.getName(), report.intent.getComponent().getClassName());
        assertEquals(11103, report.requestCode);
        assertEquals("ARRIVAL", event("101", false).status);

        // With zero photos allowed, confirming queues POSTPONED directly, writes the draft, clears
        // the arrival and shows the arrival button again.
        configure("MAX_PHOTOS_ON_POSTPONED", 0);
        click(1, R.id.itinerary_back_later);
        dialog(true);
        assertEquals("POSTPONED", event("101", false).status);
        assertEquals("POSTPONED", event("101", true).status);
        assertFalse(arrived("2"));
        assertEquals(View.VISIBLE, route.findViewById(R.id.itinerary_at_location).getVisibility());
    }

    @Test
    public void aReportedStopIsFinishedAndLeavesTheList() throws Exception {
        // No success reasons and no required signatures let success go straight to finishing the
        // stop.
        configure("SUCCESS_REASONS", new JSONArray());
        configure("MIN_SIGNATURES_ON_SUCCESS", 0);
        at(C001);
        click(1, R.id.itinerary_at_location);
        click(1, R.id.itinerary_leaving_location);
        ShadowActivity.IntentForResult request = shadowOf(route).getNextStartedActivityForResult();
        // Leaving the place opens DeliveryActivity with request code 11102.
        assertEquals(11102, request.requestCode);
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class, request.intent).setup().get();
        delivery.findViewById(R.id.button_success).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("OK", event("101", true).status);
        delivery.findViewById(R.id.delivery_finish_stop).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(delivery.isFinishing());

        // The delivery screen's result is handed back to the route screen. The route screen then
        // queues the OK event, drops the stop, moves C-002 up to row 1 and shows a toast naming
        // the customer.
        shadowOf(route).receiveResult(request.intent, shadowOf(delivery).getResultCode(), shadowOf(delivery).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("OK", event("101", false).status);
        assertEquals(5, rows());
        assertEquals("C-002", stop(1).nid);
        assertEquals(route.getString(R.string.finish_stop_id, "Abarrotes La Esperanza"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishingAtTheReturnDepotWithStopsLeftAsksAndClosesTheRoute() {
        at(DEPOT);
        // Tapping row 5, the return depot, with stops still unreported first asks for
        // confirmation.
        click(5, R.id.itinerary_at_depot);
        assertEquals("Aún quedan paradas sin reportar.", dialog(true));
        // FINISH is queued for 106 and nothing for the start item 100, since the route was never
        // started in this test.
        assertEquals("FINISH", event("106", false).status);
        assertNull(event("100", false));
        assertNotNull(route.findViewById(R.id.itinerary_reload));
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        // Closing the route deletes its local items, remembers it as the last itinerary, clears
        // the current one and shows the reload button.
        assertTrue(db.getItineraryItemList("R-2026-1217").isEmpty());
        db.close();
        assertEquals("R-2026-1217", BaseActivity.getSessionData(app).getLastItinerary(app));
        assertEquals("", BaseActivity.getSessionData(app).getCurrentItinerary(app));
    }

    /** Lets an app handle intent, as the phone's dialer or mail app would. */
    private void handled(Intent intent) {
        // Registers a resolver entry, so this action with this data resolves to an outside
        // activity in Robolectric's package manager.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void directionsCallMailAndImageLeaveTheApp() {
        // The other buttons act on the card of the row selected here, C-001; directions open a
        // waze URI with that stop's coordinates.
        click(1, R.id.itinerary_button_indications);
        Intent nav = shadowOf(route).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("waze://?ll=" + C001 + "&navigate=yes", nav.getDataString());

        handled(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5512345678")));
        route.findViewById(R.id.call_button).performClick();
        assertEquals("tel:5512345678", shadowOf(route).getNextStartedActivity().getDataString());

        // Mail first goes through MailTemplateActivity with the address as an extra; its send
        // button then fires a SENDTO mailto intent.
        route.findViewById(R.id.send_email_button).performClick();
        Intent mail = shadowOf(route).getNextStartedActivity();
        assertEquals(MailTemplateActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("maria@example.com", mail.getStringExtra("email"));
        MailTemplateActivity template = Robolectric.buildActivity(MailTemplateActivity.class, mail).setup().get();
        handled(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:maria@example.com")));
        template.findViewById(R.id.mail_send).performClick();
        Intent send = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto:maria@example.com", send.getDataString());

        // Tapping the contact image shows an ImageDialogFragment tagged PREVIEW after the main
        // looper runs.
        route.findViewById(R.id.contact_image).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(route.getFragmentManager().findFragmentByTag("PREVIEW") instanceof ImageDialogFragment);
    }
}
