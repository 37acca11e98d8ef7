package com.brilemex.llegando.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.SessionData;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The pending-data uploader: sends the queued delivery events with their photos, then the
 * signatures, marking each one sent as the server accepts it, and tells the route screen through
 * com.llegando.NOTIFY_STATUS whether everything reached the server. Started by
 * Util.activatePendingDataService; it does nothing while held by Util.stopPendingDataService.
 */
public class PendingDataService extends IntentService {

    public PendingDataService() {
        super("PendingDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Util.PENDING_DATA_HOLD, false)) {
            return;
        }
        try {
            sendDeliveryEvents();
            sendSignatures();
            notifyStatus(this, "success");
        } catch (IOException | JSONException e) {
            // What is left stays queued for the next start.
            Util.log("PENDING_DATA", "Envío fallido: " + e.getMessage());
            notifyStatus(this, "failure");
        }
    }

    private void sendDeliveryEvents() throws IOException, JSONException {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        List<DeliveryEvent> events = dataSource.getDeliveryEventsToSend();
        dataSource.close();
        for (DeliveryEvent event : events) {
            JSONArray photos = new JSONArray();
            if (event.photosPaths != null) {
                for (String path : event.photosPaths) {
                    photos.put(fileJson(path));
                }
            }
            // JSONObject.wrap turns a missing value into JSON null instead of leaving the key out.
            JSONObject body = new JSONObject()
                    .put("itinerary_item_id", event.itinerary_item_id)
                    .put("status", event.status)
                    .put("reason", JSONObject.wrap(event.reason))
                    .put("comment", JSONObject.wrap(event.comment))
                    .put("date", event.date)
                    .put("location", JSONObject.wrap(event.location))
                    .put("demands", JSONObject.wrap(event.demands))
                    .put("contact_name", JSONObject.wrap(event.contact_name))
                    .put("contact_national_nid", JSONObject.wrap(event.contact_national_nid))
                    .put("photos", photos);
            post(this, "DELIVERY_EVENTS_URL", body.toString());
            dataSource.open();
            dataSource.markDeliveryEventSent(event.id);
            dataSource.close();
        }
    }

    private void sendSignatures() throws IOException, JSONException {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        List<ContentValues> signatures = dataSource.getSignaturesToSend();
        dataSource.close();
        for (ContentValues signature : signatures) {
            JSONObject body = fileJson(signature.getAsString("path"))
                    .put("itinerary_item_id", signature.getAsString("itinerary_item_id"))
                    .put("document_nid", JSONObject.wrap(signature.getAsString("document_nid")))
                    .put("hash", signature.getAsString("hash"));
            post(this, "SIGNATURES_URL", body.toString());
            dataSource.open();
            dataSource.markSignatureSent(signature.getAsLong("id"));
            dataSource.close();
        }
    }

    /**
     * {"filename": the file's name, "data": its bytes in base64}.
     */
    private static JSONObject fileJson(String path) throws IOException, JSONException {
        File file = new File(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(new FileInputStream(file), bytes);
        return new JSONObject()
                .put("filename", file.getName())
                .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Posts a JSON body to the configuration's urlKey address with the user's HTTP Basic auth.
     * No answer, or an answer other than 2xx, is thrown as an IOException.
     */
    static void post(Context context, String urlKey, String body) throws IOException {
        SessionData sessionData = BaseActivity.getSessionData(context);
        HttpURLConnection connection = (HttpURLConnection) new URL(sessionData.getString(urlKey)).openConnection();
        try {
            String credentials = sessionData.userName + ":" + sessionData.userPassword;
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " en " + urlKey);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies in to out and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Sends com.llegando.NOTIFY_STATUS with the given status. "network" (read with "success") is
     * true: the answer came from the server.
     */
    static void notifyStatus(Context context, String status) {
        Intent intent = new Intent("com.llegando.NOTIFY_STATUS");
        intent.putExtra("status", status);
        intent.putExtra("network", true);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
