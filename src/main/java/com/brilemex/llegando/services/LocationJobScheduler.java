package com.brilemex.llegando.services;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Started by LocationService after each stored trackpoint: sends every stored trackpoint in one
 * request and deletes them once the server accepts them. Unsent ones wait for the next run.
 */
public class LocationJobScheduler extends AsyncTask<Void, Void, Void> {

    /**
     * True once the run ended, whether or not it sent; LocationService then may start another.
     */
    public boolean stop = false;
    private final Context context;

    public LocationJobScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(context);
        dataSource.open();
        List<ContentValues> trackpoints = dataSource.getTrackpointsToSend();
        dataSource.close();
        if (trackpoints.isEmpty()) {
            return null;
        }
        try {
            JSONArray list = new JSONArray();
            for (ContentValues trackpoint : trackpoints) {
                list.put(new JSONObject()
                        .put("route_version", trackpoint.getAsString("version"))
                        .put("itinerary_id", trackpoint.getAsString("itinerary_id"))
                        .put("position", trackpoint.getAsString("position"))
                        .put("date", trackpoint.getAsString("date")));
            }
            PendingDataService.post(context, "TRACKPOINTS_URL", new JSONObject().put("trackpoints", list).toString());
            // Oldest first, so the last id covers every trackpoint sent.
            dataSource.open();
            dataSource.deleteTrackpointsUpTo(trackpoints.get(trackpoints.size() - 1).getAsLong("id"));
            dataSource.close();
            Util.log("<LLEGANDO>   17", "trackpoints sent: " + trackpoints.size());
        } catch (IOException | JSONException e) {
            Util.log("<LLEGANDO>   17", "trackpoints not sent: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        stop = true;
    }
}
