package com.brilemex.llegando.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DemandDetail;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.services.LocationService;
import com.brilemex.llegando.services.PendingDataService;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers shared by the screens and services: logging, dialogs, dates, the last location, the
 * services and the stops built from the route items.
 */
public class Util {

    /**
     * A location fix older than this (ms) is not fresh: two minutes, four TRACKPOINT_PERIODs of
     * the default configuration.
     */
    private static final long LOCATION_MAX_AGE = 2 * 60 * 1000;
    private static final String LAST_LOCATION = "last_location";
    private static final String PDF_DOWNLOAD = "PDF_DOWNLOAD";
    /**
     * Default SharedPreferences flag: true while the pending-data uploader is held.
     */
    public static final String PENDING_DATA_HOLD = "pending_data_hold";

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void showPopUp(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.accept, null)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Accept runs listener (a null listener just closes); withCancel adds a cancel button that
     * closes.
     */
    public static void showConfimration(Context context, String title, String message, DialogInterface.OnClickListener listener, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.accept, listener);
        if (withCancel) {
            builder.setNegativeButton(R.string.action_cancel, null);
        }
        builder.show();
    }

    /**
     * Three buttons: positive and negative run their listeners, neutral just closes.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener positive,
                                 DialogInterface.OnClickListener negative, String positiveText, String negativeText, String neutralText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .setNeutralButton(neutralText, null)
                .show();
    }

    /**
     * Event dates for the server: "yyyy-MM-dd HH:mm:ss", local time.
     */
    public static String dateFormater(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * Photo stamp: "dd/MM/yyyy HH:mm", local time.
     */
    public static String datetimeFormater(long time) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(time));
    }

    /**
     * {"latitude":..,"longitude":..,"accuracy":..,"time_captured_epoch":<fix time in ms>}
     */
    public static String createPositionString(Location location) {
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("latitude", location.getLatitude());
        position.put("longitude", location.getLongitude());
        position.put("accuracy", location.getAccuracy());
        position.put("time_captured_epoch", location.getTime());
        return new JSONObject(position).toString();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveLastLocation(Context context, String position) {
        prefs(context).edit().putString(LAST_LOCATION, position).apply();
    }

    /**
     * The last position string, "" when there is none.
     */
    public static String getLastLocation(Context context) {
        return prefs(context).getString(LAST_LOCATION, "");
    }

    /**
     * True when a fix taken at epoch (ms) is younger than LOCATION_MAX_AGE.
     */
    public static boolean isRefresh(long epoch) {
        return System.currentTimeMillis() - epoch < LOCATION_MAX_AGE;
    }

    public static void activateLocationService(Context context) {
        context.startService(new Intent(context, LocationService.class));
    }

    public static void stopLocationService(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    /**
     * Starts the pending-data uploader unless it is held by stopPendingDataService.
     */
    public static void activatePendingDataService(Context context) {
        if (!prefs(context).getBoolean(PENDING_DATA_HOLD, false)) {
            context.startService(new Intent(context, PendingDataService.class));
        }
    }

    /**
     * Releases the hold on the pending-data uploader and starts it.
     */
    public static void startPendingDataService(Context context) {
        prefs(context).edit().putBoolean(PENDING_DATA_HOLD, false).apply();
        activatePendingDataService(context);
    }

    /**
     * Holds the pending-data uploader: it sends nothing until startPendingDataService.
     */
    public static void stopPendingDataService(Context context) {
        prefs(context).edit().putBoolean(PENDING_DATA_HOLD, true).apply();
    }

    public static boolean isConnectionActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void saveFlag(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void savePDFDownload(Context context, boolean downloaded) {
        saveFlag(context, PDF_DOWNLOAD, downloaded);
    }

    public static boolean isPdfDowloaded(Context context) {
        return prefs(context).getBoolean(PDF_DOWNLOAD, false);
    }

    /**
     * One stop per run of consecutive items of one customer (nid) at one geolocation; each item
     * is one package of its stop.
     */
    public static ArrayList<ItineraryItemNew> consolidateItems(List<ItineraryItem> items) {
        ArrayList<ItineraryItemNew> stops = new ArrayList<>();
        ItineraryItem previous = null;
        for (ItineraryItem item : items) {
            if (previous != null && Objects.equals(previous.geolocation, item.geolocation)
                    && Objects.equals(previous.nid, item.nid)) {
                stops.get(stops.size() - 1).addPackage(item);
            } else {
                stops.add(new ItineraryItemNew(item));
            }
            previous = item;
        }
        return stops;
    }

    /**
     * A stop holding this item alone.
     */
    public static ItineraryItemNew getConsolidate(ItineraryItem item) {
        return new ItineraryItemNew(item);
    }

    /**
     * [{"demand_detail_id":..,"quantity":..}, ...]
     */
    public static String createDemandDetailsString(DemandDetail[] details) {
        JSONArray array = new JSONArray();
        for (DemandDetail detail : details) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("demand_detail_id", detail.demand_detail_id);
            entry.put("quantity", detail.quantity);
            array.put(new JSONObject(entry));
        }
        return array.toString();
    }

    /**
     * The quantities written by createDemandDetailsString.
     */
    public static DemandDetail[] createDemandDetailsFromString(String demands) {
        return new Gson().fromJson(demands, DemandDetail[].class);
    }
}
