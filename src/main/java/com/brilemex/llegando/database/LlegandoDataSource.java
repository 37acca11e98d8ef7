package com.brilemex.llegando.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.DocumentUrl;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.PDFModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's database: route items, delivery events with their photos, signatures, documents
 * and trackpoints. One instance serves the whole app; open() and close() are counted, so the
 * database stays open while any caller still holds it.
 *
 * Event flags: send=1 is queued for the server (sent=1 once the uploader delivered it); send=0 is
 * the phone's own record of the stop (report drafts, the marking POSTPONED copy).
 */
public class LlegandoDataSource {
    private static final String[] TABLES = {
            "items (_id INTEGER PRIMARY KEY AUTOINCREMENT, itinerary_id TEXT, json TEXT, arrived INTEGER, tracking_state INTEGER)",
            "events (_id INTEGER PRIMARY KEY AUTOINCREMENT, itinerary_item_id TEXT, date TEXT, status TEXT, reason TEXT,"
                    + " comment TEXT, location TEXT, demands TEXT, created TEXT, contact_name TEXT, contact_national_nid TEXT,"
                    + " send INTEGER, sent INTEGER DEFAULT 0)",
            "photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, path TEXT)",
            "signatures (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, itinerary_item_id TEXT, path TEXT, hash TEXT,"
                    + " pdf_id INTEGER, document_nid TEXT, sent INTEGER)",
            "documents (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_db_id INTEGER, itinerary_id TEXT, itinerary_item_id TEXT,"
                    + " nid TEXT, filename TEXT, url TEXT, status INTEGER DEFAULT 0, path TEXT DEFAULT '')",
            "trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, itinerary_id TEXT, position TEXT, date TEXT)"
    };
    private static final String[] EVENT_COLUMNS = {"_id", "itinerary_item_id", "status", "reason", "comment", "demands",
            "date", "location", "contact_name", "contact_national_nid"};

    private static LlegandoDataSource instance;
    private final Context context;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    private int openCount = 0;

    private LlegandoDataSource(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "llegando.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
                }
                onCreate(db);
            }
        };
    }

    /**
     * The instance of the running application (a new application context gets a new one).
     */
    public static synchronized LlegandoDataSource getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LlegandoDataSource(app);
        }
        return instance;
    }

    public synchronized void open() {
        if (openCount++ == 0) {
            db = helper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        if (openCount > 0 && --openCount == 0) {
            helper.close();
        }
    }

    // ---- route items

    public List<ItineraryItem> getItineraryItemList(String itineraryId) {
        return items("itinerary_id = ?", itineraryId);
    }

    /**
     * The stored item with that row id, or null.
     */
    public ItineraryItem getItineraryItem(String dbId) {
        List<ItineraryItem> items = items("_id = ?", dbId);
        return items.isEmpty() ? null : items.get(0);
    }

    private List<ItineraryItem> items(String where, String arg) {
        List<ItineraryItem> items = new ArrayList<>();
        Cursor c = db.query("items", new String[]{"_id", "itinerary_id", "json", "arrived", "tracking_state"},
                where, new String[]{arg}, null, null, "_id");
        while (c.moveToNext()) {
            items.add(new ItineraryItem(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4)));
        }
        c.close();
        return items;
    }

    public long insertItineraryItem(String itineraryId, String json, int arrived, int trackingState) {
        ContentValues values = new ContentValues();
        values.put("itinerary_id", itineraryId);
        values.put("json", json);
        values.put("arrived", arrived);
        values.put("tracking_state", trackingState);
        long id = db.insert("items", null, values);
        insertDocuments(new ItineraryItem(String.valueOf(id), itineraryId, json, arrived, trackingState));
        return id;
    }

    /**
     * Replaces the item's JSON and flags; its documents are taken again from the new JSON.
     */
    public void updateItineraryItem(String dbId, String json, int arrived, int trackingState) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        values.put("arrived", arrived);
        values.put("tracking_state", trackingState);
        db.update("items", values, "_id = ?", new String[]{dbId});
        db.delete("documents", "item_db_id = ?", new String[]{dbId});
        insertDocuments(getItineraryItem(dbId));
    }

    private void insertDocuments(ItineraryItem item) {
        for (DocumentUrl document : item.documents) {
            ContentValues values = new ContentValues();
            values.put("item_db_id", item.dbId);
            values.put("itinerary_id", item.itinerary_id);
            values.put("itinerary_item_id", item.itinerary_item_id);
            values.put("nid", document.nid);
            values.put("filename", document.filename);
            values.put("url", document.url);
            db.insert("documents", null, values);
        }
    }

    public void updateItineraryItemArrived(String dbId, int arrived) {
        ContentValues values = new ContentValues();
        values.put("arrived", arrived);
        db.update("items", values, "_id = ?", new String[]{dbId});
    }

    public void updateItineraryItemTrackingState(String dbId, int trackingState) {
        ContentValues values = new ContentValues();
        values.put("tracking_state", trackingState);
        db.update("items", values, "_id = ?", new String[]{dbId});
    }

    public void deleteItineraryItemById(String dbId) {
        db.delete("items", "_id = ?", new String[]{dbId});
        db.delete("documents", "item_db_id = ?", new String[]{dbId});
    }

    public void deleteItineraryItemByItineraryId(String itineraryId) {
        db.delete("items", "itinerary_id = ?", new String[]{itineraryId});
        db.delete("documents", "itinerary_id = ?", new String[]{itineraryId});
    }

    // ---- delivery events

    /**
     * send=true queues the event for the server; send=false keeps it as the phone's own record.
     * photos may be null.
     */
    public long insertDeliveryEvents(String itineraryItemId, String date, String status, String reason, String comment,
                                     String location, String demands, String created, String contactName,
                                     String contactNationalNid, List<String> photos, boolean send) {
        ContentValues values = new ContentValues();
        values.put("itinerary_item_id", itineraryItemId);
        values.put("date", date);
        values.put("status", status);
        values.put("reason", reason);
        values.put("comment", comment);
        values.put("location", location);
        values.put("demands", demands);
        values.put("created", created);
        values.put("contact_name", contactName);
        values.put("contact_national_nid", contactNationalNid);
        values.put("send", send ? 1 : 0);
        long id = db.insert("events", null, values);
        setPhotos(id, photos);
        return id;
    }

    /**
     * Rewrites a draft. Its photo rows are replaced by photos, so the paths of oldPhotos (the list
     * the caller read with the event) that are no longer listed lose their rows.
     */
    public void updateDeliveryEvents(int id, String status, String reason, String comment, String location,
                                     String demands, String date, List<String> photos, List<String> oldPhotos) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("reason", reason);
        values.put("comment", comment);
        values.put("location", location);
        values.put("demands", demands);
        values.put("date", date);
        db.update("events", values, "_id = ?", new String[]{String.valueOf(id)});
        setPhotos(id, photos);
    }

    /**
     * Queues (send=true) or keeps back an event with the given date, location and photos.
     */
    public void updateDeliveryEventsSendStatus(int id, List<String> photos, boolean send, String date, String location) {
        ContentValues values = new ContentValues();
        values.put("send", send ? 1 : 0);
        values.put("date", date);
        values.put("location", location);
        db.update("events", values, "_id = ?", new String[]{String.valueOf(id)});
        setPhotos(id, photos);
    }

    private void setPhotos(long eventId, List<String> photos) {
        db.delete("photos", "event_id = ?", new String[]{String.valueOf(eventId)});
        if (photos != null) {
            for (String path : photos) {
                ContentValues values = new ContentValues();
                values.put("event_id", eventId);
                values.put("path", path);
                db.insert("photos", null, values);
            }
        }
    }

    /**
     * Removes the item's POSTPONED events (and their photo rows) that were not sent yet.
     */
    public void deletePostponedDeliveryEvent(String itineraryItemId) {
        String where = "itinerary_item_id = ? AND status = ? AND sent = ?";
        String[] args = {itineraryItemId, "POSTPONED", "0"};
        db.delete("photos", "event_id IN (SELECT _id FROM events WHERE " + where + ")", args);
        db.delete("events", where, args);
    }

    public void deletePhotoPathReport(String path) {
        db.delete("photos", "path = ?", new String[]{path});
    }

    /**
     * draft=true: the item's newest own record (send=false); draft=false: its newest queued event
     * (send=true, sent or not). Null when there is none.
     */
    public DeliveryEvent getDeliveryEvent(String itineraryItemId, boolean draft) {
        List<DeliveryEvent> events = events("itinerary_item_id = ? AND send = ?", "_id DESC", itineraryItemId, draft ? "0" : "1");
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Queued events not sent yet, oldest first.
     */
    public List<DeliveryEvent> getDeliveryEventsToSend() {
        return events("send = ? AND sent = ?", "_id", "1", "0");
    }

    public void markDeliveryEventSent(int id) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        db.update("events", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private List<DeliveryEvent> events(String where, String order, String... args) {
        List<DeliveryEvent> events = new ArrayList<>();
        Cursor c = db.query("events", EVENT_COLUMNS, where, args, null, null, order);
        while (c.moveToNext()) {
            DeliveryEvent event = new DeliveryEvent();
            event.id = c.getInt(0);
            event.itinerary_item_id = c.getString(1);
            event.status = c.getString(2);
            event.reason = c.getString(3);
            event.comment = c.getString(4);
            event.demands = c.getString(5);
            event.date = c.getString(6);
            event.location = c.getString(7);
            event.contact_name = c.getString(8);
            event.contact_national_nid = c.getString(9);
            event.photosPaths = strings("photos", "path", "event_id = ?", String.valueOf(event.id));
            event.signaturePaths = getSignatureDeliveryEventPaths(event.itinerary_item_id);
            events.add(event);
        }
        c.close();
        return events;
    }

    private ArrayList<String> strings(String table, String column, String where, String... args) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = db.query(true, table, new String[]{column}, where, args, null, null, "_id", null);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }

    // ---- signatures and documents

    /**
     * A signature not tied to a document; sent tells whether the server already has it.
     */
    public long insertSignature(int evId, String itineraryItemId, String path, String hash, boolean sent) {
        return insertSignatureWithPdf(null, evId, itineraryItemId, path, hash, sent);
    }

    /**
     * A signature of the document pdfId (null for none). The document's nid is kept with it, so the
     * signature can be sent after the stop's rows are gone.
     */
    public long insertSignatureWithPdf(String pdfId, int evId, String itineraryItemId, String path, String hash, boolean sent) {
        ContentValues values = new ContentValues();
        values.put("event_id", evId);
        values.put("itinerary_item_id", itineraryItemId);
        values.put("path", path);
        values.put("hash", hash);
        values.put("pdf_id", pdfId);
        if (pdfId != null) {
            List<String> nid = strings("documents", "nid", "_id = ?", pdfId);
            values.put("document_nid", nid.isEmpty() ? null : nid.get(0));
        }
        values.put("sent", sent ? 1 : 0);
        return db.insert("signatures", null, values);
    }

    /**
     * The signature images taken for the item (each image once).
     */
    public ArrayList<String> getSignatureDeliveryEventPaths(String itineraryItemId) {
        return strings("signatures", "path", "itinerary_item_id = ?", itineraryItemId);
    }

    /**
     * How many signatures (one per signed document, or one alone) the item has.
     */
    public int getDocumentsSigned(String itineraryItemId) {
        return (int) DatabaseUtils.queryNumEntries(db, "signatures", "itinerary_item_id = ?", new String[]{itineraryItemId});
    }

    /**
     * The documents of one item of the route, downloaded or not.
     */
    public List<PDFModel> getDocumentsPdfForSign(String itineraryId, String itineraryItemId) {
        return documents("itinerary_id = ? AND itinerary_item_id = ?", itineraryId, itineraryItemId);
    }

    /**
     * Every document of the route's items.
     */
    public List<PDFModel> getDocuments(String itineraryId) {
        return documents("itinerary_id = ?", itineraryId);
    }

    /**
     * Records the downloaded file of a document.
     */
    public void updateDocumentFile(int pdfId, String path) {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("path", path);
        db.update("documents", values, "_id = ?", new String[]{String.valueOf(pdfId)});
    }

    private List<PDFModel> documents(String where, String... args) {
        List<PDFModel> documents = new ArrayList<>();
        Cursor c = db.query("documents", new String[]{"_id", "itinerary_item_id", "status", "nid", "filename", "url", "path"},
                where, args, null, null, "_id");
        while (c.moveToNext()) {
            PDFModel pdf = new PDFModel();
            pdf.id = c.getInt(0);
            pdf.itinerary_item_id = c.getString(1);
            pdf.status = c.getInt(2);
            pdf.document = new DocumentUrl(c.getString(3), c.getString(4), c.getString(5));
            pdf.file = new File(c.getString(6));
            documents.add(pdf);
        }
        c.close();
        return documents;
    }

    /**
     * Signatures the server does not have yet, oldest first. Keys: id (long), itinerary_item_id,
     * path, hash, document_nid (null for a signature alone).
     */
    public List<ContentValues> getSignaturesToSend() {
        return rows("signatures", new String[]{"_id AS id", "itinerary_item_id", "path", "hash", "document_nid"}, "sent = ?", "0");
    }

    public void markSignatureSent(long id) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        db.update("signatures", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    // ---- trackpoints

    public long insertTrackpoint(String version, String itineraryId, String position, String date) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("itinerary_id", itineraryId);
        values.put("position", position);
        values.put("date", date);
        return db.insert("trackpoints", null, values);
    }

    /**
     * Stored trackpoints, oldest first. Keys: id (long), version, itinerary_id, position, date.
     */
    public List<ContentValues> getTrackpointsToSend() {
        return rows("trackpoints", new String[]{"_id AS id", "version", "itinerary_id", "position", "date"}, null);
    }

    public void deleteTrackpointsUpTo(long id) {
        db.delete("trackpoints", "_id <= ?", new String[]{String.valueOf(id)});
    }

    private List<ContentValues> rows(String table, String[] columns, String where, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        Cursor c = db.query(table, columns, where, args, null, null, "_id");
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, values);
            values.put("id", c.getLong(0));
            rows.add(values);
        }
        c.close();
        return rows;
    }

    /**
     * Queued events and signatures not sent yet, plus the stored trackpoints.
     */
    public int countPendingData() {
        return (int) (DatabaseUtils.queryNumEntries(db, "events", "send = ? AND sent = ?", new String[]{"1", "0"})
                + DatabaseUtils.queryNumEntries(db, "signatures", "sent = ?", new String[]{"0"})
                + DatabaseUtils.queryNumEntries(db, "trackpoints"));
    }
}
