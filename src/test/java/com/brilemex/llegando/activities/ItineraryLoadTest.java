/*
 * Runs ItineraryActivity against the local LlegandoServer on port 8089 and checks three things:
 * the rows stored through LlegandoDataSource, the values kept in SessionData, and the list
 * adapter. Each test gets a fresh server whose received files go to a temporary folder. serve
 * restarts the server on an edited copy of its data, so a test can change what the server answers
 * between two reloads. The reload, tap and search helpers click a view and then run the main
 * looper, so the assertions that follow see the result. reload keeps running the looper until the
 * screen has its answer.
 */
package com.brilemex.llegando.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.Screens;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.ListViewAdapter;
import com.brilemex.llegando.data.SessionData;
import com.brilemex.llegando.database.LlegandoDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.LlegandoServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route screen: loading and refreshing the route (job 2), selecting a stop (3), searching stops (4). */
@RunWith(RobolectricTestRunner.class)
public class ItineraryLoadTest {
    /**
     * FORCE_ORDER is the exact text of the setting in configuration.json, so serve can find it and
     * swap in another value.
     */
    private static final String ROUTE = "R-2026-1217", FORCE_ORDER = "\"FORCE_ORDER\": 0";
    /**
     * The adapter's view types as the tests read them: LARGE for the selected stop's card, SMALL
     * for the other rows.
     */
    private static final int LARGE = 0, SMALL = 1;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LlegandoServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same SessionData the screen writes to, read back to check the current itinerary, its
     * version and the theme.
     */
    private final SessionData session = BaseActivity.getSessionData(app);

    @Before
    public void startServer() throws Exception {
        // Each test gets its own folder for what the server receives.
        server = Screens.startServer(folder.newFolder());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server on the same port on a copy of its data with file's texts replaced (from, to, ...). */
    private void serve(String file, String... fromTo) throws IOException {
        // The running server is stopped first, because the new one takes the same port 8089.
        server.stop();
        File data = folder.newFolder();
        // Only plain files are copied into the fresh folder; subfolders of the data directory are
        // left out.
        for (File f : new File("stubs/server/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(data, f.getName()).toPath());
            }
        }
        Path path = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // fromTo is read in pairs (from, to). With no pairs, as in serve("users.json"), the server
        // gets the unchanged data back.
        for (int i = 0; i < fromTo.length; i += 2) {
            // Each from text must occur in the file. A replacement that no longer matches fails
            // the test instead of quietly serving unchanged data.
            assertTrue(fromTo[i], text.contains(fromTo[i]));
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
        server = LlegandoServer.start(8089, data, folder.newFolder());
    }

    /**
     * Opens the shared data source for a single query and closes it again, so the activity's own
     * use of it is not left with an open connection.
     */
    private List<ItineraryItem> rows(String itinerary) {
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        List<ItineraryItem> rows = db.getItineraryItemList(itinerary);
        db.close();
        return rows;
    }

    private List<String> dbIds() {
        List<String> ids = new ArrayList<>();
        for (ItineraryItem row : rows(ROUTE)) {
            ids.add(row.dbId);
        }
        return ids;
    }

    /**
     * Only valid once the list is shown; on the reload screen the list view is absent and this
     * throws.
     */
    private static ListViewAdapter adapter(ItineraryActivity route) {
        return (ListViewAdapter) ((ListView) route.findViewById(R.id.itinerary_listView)).getAdapter();
    }

    private static List<String> nids(ItineraryActivity route) {
        List<String> nids = new ArrayList<>();
        for (int i = 0; i < adapter(route).getCount(); i++) {
            nids.add(adapter(route).getItem(i).nid);
        }
        return nids;
    }

    private static void reload(ItineraryActivity route, int button) {
        route.findViewById(button).performClick();
        Screens.await(() -> Screens.loaded(route));
    }

    private static void tap(ItineraryActivity route, int position) {
        ((ListView) route.findViewById(R.id.itinerary_listView)).performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private static void search(ItineraryActivity route, String text) {
        route.findViewById(R.id.toolbar_search).performClick();
        shadowOf(getMainLooper()).idle();
        // The search dialog is the latest one opened; its field and button are used directly.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_search)).setText(text);
        dialog.findViewById(R.id.search_button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theRouteIsFetchedStoredListedAndShownOffline() {
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        assertEquals("#2E7D32", session.getString("THEME_PRIMARY_COLOR"));
        assertEquals(ROUTE, session.getCurrentItinerary(app));
        assertEquals("RUTA-07", session.getFriendlyId(app));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7"), dbIds());
        List<String> stops = Arrays.asList("DEPOT-01", "C-001", "C-002", "C-003", "C-004", "DEPOT-01");
        assertEquals(stops, nids(route));
        assertEquals(2, adapter(route).getItem(2).packages.size());
        assertTrue(Screens.texts(route).contains("Ruta RUTA-07"));

        server.stop();
        // With the server stopped, a new screen still lists the same stops and title, read from
        // the stored rows.
        ItineraryActivity offline = Robolectric.buildActivity(ItineraryActivity.class).setup().get();
        Screens.await(() -> Screens.loaded(offline));
        assertEquals(stops, nids(offline));
        assertTrue(Screens.texts(offline).contains("Ruta RUTA-07"));
    }

    @Test
    public void anUnassignedRouteIsDroppedAndTheReloadScreenShowsTheServersMessage() throws Exception {
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        // Dropping the route field from users.json makes the server answer with no route for this
        // user.
        serve("users.json", ", \"route\": \"route.json\"", "");
        reload(route, R.id.toolbar_reload);
        assertEquals("No tienes una ruta asignada.", ((TextView) route.findViewById(R.id.itinerary_reload_msg)).getText().toString());
        assertTrue(rows(ROUTE).isEmpty());
        // The unassigned route removes its stored rows and empties the current itinerary.
        assertEquals("", session.getCurrentItinerary(app));

        serve("users.json");
        // The reload screen's own button loads again from the restored data and brings back the
        // six stops.
        reload(route, R.id.itinerary_reload);
        assertEquals(6, adapter(route).getCount());
    }

    @Test
    public void aRefreshKeepsTheSameVersionMergesANewOneAndReplacesANewRoute() throws Exception {
        // The server now sends item 101 with status arrival, so its row starts out arrived.
        serve("route.json", "101,\n   \"status\": \"pending\"", "101,\n   \"status\": \"arrival\"");
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        route.sendArrivedEvent(adapter(route).getItem(4));
        // Stop 104 finished here: its row is gone, its OK event not yet sent.
        LlegandoDataSource db = LlegandoDataSource.getInstance(app);
        db.open();
        // The local state the refresh must respect: item 104's row is deleted and its OK event
        // waits unsent in the database.
        db.insertDeliveryEvents("104", "2026-12-17 10:00:00", "OK", null, null, null, null, "2026-12-17 10:00:00", null, null, null, true);
        db.deleteItineraryItemById("5");
        db.close();

        reload(route, R.id.toolbar_reload);
        // Same route_version: the stored rows are kept as they are, so row 5 does not come back,
        // and both arrived rows stay arrived.
        assertEquals(Arrays.asList("1", "2", "3", "4", "6", "7"), dbIds());
        assertTrue(rows(ROUTE).get(1).arrived && rows(ROUTE).get(4).arrived);

        // A new version with a changed title is merged. The local deletion and the arrived flag
        // survive, while the row's json and the listed title take the new text.
        serve("route.json", "\"route_version\": \"1\"", "\"route_version\": \"2\"", "La Esperanza", "La Esperanza 2");
        reload(route, R.id.toolbar_reload);
        assertEquals("2", session.getCurrentItineraryVersion(app));
        assertEquals(Arrays.asList("1", "2", "3", "4", "6", "7"), dbIds());
        ItineraryItem merged = rows(ROUTE).get(1);
        assertTrue(merged.arrived && merged.json.contains("La Esperanza 2"));
        assertEquals("Abarrotes La Esperanza 2", adapter(route).getItem(1).title);

        // A different route id replaces the route: the old rows go, and all seven rows are stored
        // again under the new id, the locally deleted one included.
        serve("route.json", ROUTE, "R-2026-1218");
        reload(route, R.id.toolbar_reload);
        assertTrue(rows(ROUTE).isEmpty());
        assertEquals(7, rows("R-2026-1218").size());
        assertEquals("R-2026-1218", session.getCurrentItinerary(app));
        assertEquals(6, adapter(route).getCount());
    }

    @Test
    public void tappingARowSelectsItsStopAndBroadcastsItsRows() {
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        // Tapping position 2 makes its card large and broadcasts STOP_ID_UPDATE carrying that
        // stop's row ids.
        tap(route, 2);
        assertEquals(LARGE, adapter(route).getItemViewType(2));
        assertEquals(SMALL, adapter(route).getItemViewType(0));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.brilemex.llegando.STOP_ID_UPDATE", last.getAction());
        assertEquals(Arrays.asList("3", "4"), last.getStringArrayListExtra("stop"));
    }

    @Test
    public void forceOrderLimitsWhichRowsCanBeSelected() throws Exception {
        // FORCE_ORDER 1 refuses the tap on a later stop. FORCE_ORDER 2 lists only the first stop.
        // FORCE_ORDER 3 refuses the tap until initRoute has run and allows it afterwards.
        serve("configuration.json", FORCE_ORDER, "\"FORCE_ORDER\": 1");
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        tap(route, 2);
        assertEquals(SMALL, adapter(route).getItemViewType(2));

        serve("configuration.json", FORCE_ORDER, "\"FORCE_ORDER\": 2");
        reload(route, R.id.toolbar_reload);
        assertEquals(Arrays.asList("DEPOT-01"), nids(route));

        serve("configuration.json", FORCE_ORDER, "\"FORCE_ORDER\": 3");
        reload(route, R.id.toolbar_reload);
        tap(route, 2);
        assertEquals(SMALL, adapter(route).getItemViewType(2));
        route.initRoute();
        tap(route, 2);
        assertEquals(LARGE, adapter(route).getItemViewType(2));
    }

    @Test
    public void aSearchFiltersTheStopsAndItsUndoBringsThemBack() {
        ItineraryActivity route = Screens.openRoute("chofer", "1234").get();
        // Only C-002 matches "farmacia". The undo button shows up and restores all six stops.
        search(route, "farmacia");
        assertEquals(Arrays.asList("C-002"), nids(route));
        View undo = route.findViewById(R.id.search_reverse);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(6, adapter(route).getCount());
        // The large card stays on the found stop, and its email button writes to that stop.
        int large = nids(route).indexOf("C-002");
        assertEquals(LARGE, adapter(route).getItemViewType(large));
        // The card's view is built through the adapter, so the email button found there belongs to
        // the large card of C-002.
        adapter(route).getView(large, null, route.findViewById(R.id.itinerary_listView)).findViewById(R.id.send_email_button).performClick();
        assertEquals("jorge@example.com", shadowOf(route).getNextStartedActivity().getStringExtra("email"));

        // A search with no match empties the list, and the dialog's result line shows
        // search_empty.
        search(route, "zzz");
        assertEquals(0, adapter(route).getCount());
        TextView result = ShadowDialog.getLatestDialog().findViewById(R.id.search_result);
        assertEquals(route.getString(R.string.search_empty), result.getText().toString());
    }
}
