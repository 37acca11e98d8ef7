/*
 * Robolectric tests of LlegandoDataSource: how drafts and queued delivery events answer queries
 * and the upload queue, how a draft's photo list is replaced, which POSTPONED records a delete
 * removes, and how Util.consolidateItems groups stored items into stops. The shared instance is
 * opened before and closed after each test. The event helper fixes the timestamps and user, and
 * its last argument picks a queued event (true) or a draft (false).
 */
package com.brilemex.llegando.database;

import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LlegandoDataSourceTest {
    private LlegandoDataSource db;

    @Before
    public void open() {
        db = LlegandoDataSource.getInstance(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void close() {
        db.close();
    }

    private int event(String item, String status, List<String> photos, boolean send) {
        // The row id is cast to int, which is the type the mark and update methods take.
        return (int) db.insertDeliveryEvents(item, "2026-12-17 10:00:00", status, null, null, null, null,
                "2026-12-17 10:00:00", "María", "NID", photos, send);
    }

    /**
     * Renders each event as "item:status", for example "101:ARRIVAL", so one list comparison
     * checks both order and content.
     */
    private static List<String> statuses(List<DeliveryEvent> events) {
        List<String> statuses = new ArrayList<>();
        for (DeliveryEvent event : events) {
            statuses.add(event.itinerary_item_id + ":" + event.status);
        }
        return statuses;
    }

    @Test
    public void draftsAndQueuedEventsAnswerApartAndKeepTheirAnswersOnceSent() {
        // An item with no events yet answers null.
        assertNull(db.getDeliveryEvent("101", true));
        int arrival = event("101", "ARRIVAL", null, true);
        event("101", "OK", null, false);
        int partial = event("101", "PARTIAL", Arrays.asList("/a.jpg"), false);
        // Asking for drafts (true) answers the later PARTIAL draft over the OK one; asking for
        // queued events (false) answers the ARRIVAL.
        assertEquals("PARTIAL", db.getDeliveryEvent("101", true).status);
        assertEquals("ARRIVAL", db.getDeliveryEvent("101", false).status);
        // Only the event inserted with send true is in the upload queue.
        assertEquals(Arrays.asList("101:ARRIVAL"), statuses(db.getDeliveryEventsToSend()));

        // The uploader marks what it sent: the question still finds it, the queue does not.
        db.markDeliveryEventSent(arrival);
        assertEquals("ARRIVAL", db.getDeliveryEvent("101", false).status);
        assertEquals(Arrays.asList(), statuses(db.getDeliveryEventsToSend()));

        // Finishing the stop queues the draft with its photos.
        db.updateDeliveryEventsSendStatus(partial, Arrays.asList("/a.jpg", "/b.jpg"), true, "2026-12-17 11:00:00", null);
        assertEquals("OK", db.getDeliveryEvent("101", true).status);
        DeliveryEvent queued = db.getDeliveryEvent("101", false);
        assertEquals("PARTIAL", queued.status);
        assertEquals(Arrays.asList("/a.jpg", "/b.jpg"), queued.photosPaths);
        assertEquals(Arrays.asList("101:PARTIAL"), statuses(db.getDeliveryEventsToSend()));
    }

    @Test
    public void draftPhotosFollowTheNewListAndOnlyUnsentPostponedRecordsAreDeleted() {
        int draft = event("101", "ERROR", Arrays.asList("/a.jpg", "/b.jpg"), false);
        // The new list drops /a.jpg and adds /c.jpg relative to the old one, and the stored draft
        // follows the new list.
        db.updateDeliveryEvents(draft, "ERROR", "Cliente ausente", "nadie", null, null, "2026-12-17 10:05:00",
                Arrays.asList("/b.jpg", "/c.jpg"), Arrays.asList("/a.jpg", "/b.jpg"));
        DeliveryEvent updated = db.getDeliveryEvent("101", true);
        assertEquals("Cliente ausente", updated.reason);
        assertEquals(Arrays.asList("/b.jpg", "/c.jpg"), updated.photosPaths);

        // Item 102 gets a queued ARRIVAL, a sent POSTPONED with a photo, a queued POSTPONED and a
        // draft POSTPONED; item 103 gets a queued POSTPONED.
        event("102", "ARRIVAL", null, true);
        db.markDeliveryEventSent(event("102", "POSTPONED", Arrays.asList("/p.jpg"), true));
        event("102", "POSTPONED", null, true);
        event("102", "POSTPONED", null, false);
        event("103", "POSTPONED", null, true);
        // Removes 102's unsent POSTPONED records, both queued and draft.
        db.deletePostponedDeliveryEvent("102");
        assertNull(db.getDeliveryEvent("102", true));
        // The sent POSTPONED record survives with its photo; other items keep theirs.
        DeliveryEvent sent = db.getDeliveryEvent("102", false);
        assertEquals("POSTPONED", sent.status);
        assertEquals(Arrays.asList("/p.jpg"), sent.photosPaths);
        // The queue keeps 102's ARRIVAL and 103's POSTPONED; only 102's unsent POSTPONED records
        // went.
        assertEquals(Arrays.asList("102:ARRIVAL", "103:POSTPONED"), statuses(db.getDeliveryEventsToSend()));
    }

    private void item(String nid, String place) {
        // Stores an item of route R-1 with only a nid and a geolocation in its JSON.
        db.insertItineraryItem("R-1", "{\"nid\":\"" + nid + "\",\"geolocation\":\"" + place + "\"}", 0, 1);
    }

    @Test
    public void storedItemsOfOneCustomerInARowAtOnePlaceMakeOneStop() {
        item("C-002", "19.4270,-99.1677");
        item("C-002", "19.4270,-99.1677");
        item("C-003", "19.4270,-99.1677");
        item("C-002", "19.4270,-99.1677");
        item("C-002", "19.4058,-99.1713");
        // The five items get db ids 1 to 5 in insertion order.
        ArrayList<ItineraryItemNew> stops = Util.consolidateItems(db.getItineraryItemList("R-1"));
        List<String> shape = new ArrayList<>();
        for (ItineraryItemNew stop : stops) {
            shape.add(stop.nid + "=" + stop.db_ids + "/" + stop.packages.size());
        }
        // Ids 1 and 2 merge (same customer, same place, next to each other); 3 is another
        // customer; 4 is at 1's place but not adjacent to it; 5 is elsewhere.
        assertEquals(Arrays.asList("C-002=[1, 2]/2", "C-003=[3]/1", "C-002=[4]/1", "C-002=[5]/1"), shape);
    }
}
