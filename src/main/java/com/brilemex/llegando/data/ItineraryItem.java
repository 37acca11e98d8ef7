/*
 * Wraps one stored route row. The constructor parses its JSON once, copies a few fields out of it
 * and collects its documents. It keeps the parsed object in data, which ItineraryPackage and
 * ItineraryItemNew read directly.
 */
package com.brilemex.llegando.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One stored row of the route: one item of the server's route, kept as its JSON.
 */
public class ItineraryItem {
    /**
     * Set when an item built since the last reset has a document with a URL to download.
     */
    public static boolean documentForDownload = false;

    public String dbId;
    public String itinerary_id;
    public String json;
    public int tracking_state;
    public boolean arrived;
    public String itinerary_item_id;
    public String status;
    public String item_type;
    public String geolocation;
    public String nid;
    public List<DocumentUrl> documents = new ArrayList<>();
    final JSONObject data;

    public ItineraryItem(String dbId, String itineraryId, String json, int arrived, int trackingState) {
        this.dbId = dbId;
        this.itinerary_id = itineraryId;
        this.json = json;
        // Only the stored value 1 counts as arrived; 0 or any other number gives false.
        this.arrived = arrived == 1;
        this.tracking_state = trackingState;
        try {
            // Invalid JSON becomes an IllegalArgumentException, so a bad row fails while it is
            // built.
            data = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // A missing key gives an empty string here rather than null.
        itinerary_item_id = data.optString("itinerary_item_id");
        status = data.optString("status");
        item_type = data.optString("item_type");
        geolocation = data.optString("geolocation");
        nid = data.optString("nid");
        JSONArray docs = data.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject doc = docs.optJSONObject(i);
            DocumentUrl document = new DocumentUrl(doc.optString("nid"), doc.optString("filename"), doc.optString("url"));
            documents.add(document);
            // Any document with a non-empty url sets the static flag. Nothing here clears it, so
            // it stays true for the items built after.
            if (!document.url.isEmpty()) {
                documentForDownload = true;
            }
        }
    }
}
