/*
 * Reads configuration values by key. It looks first in the last configuration fetched from the
 * server and stored in SharedPreferences, then in the bundled defaults parsed once in the
 * constructor. It also keeps the user's credentials and the current route's id, version, friendly
 * id, end and finished flag under fixed preference keys. checkForConfigurationUpdates fetches and
 * stores a new server configuration. Later reads pick it up because configuration() parses again
 * whenever the stored text differs from the last text it parsed.
 */
package com.brilemex.llegando.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.brilemex.llegando.R;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.network.HttpRequest;
import com.brilemex.llegando.network.HttpRequestListener;
import com.brilemex.llegando.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The configuration and the session state, kept in SharedPreferences. A configuration value comes
 * from the last configuration the server sent, else from the bundled defaults
 * (R.raw.default_configuration).
 */
public class SessionData {

    /**
     * Every value of this class lives in this one private preferences file.
     */
    private static final String PREFS = "llegando_session";
    private static final String CONFIGURATION = "configuration";

    /**
     * The application context is kept, so holding a SessionData does not keep an Activity alive.
     */
    private final Context context;
    private final JSONObject defaults;
    /**
     * This is the text that configuration was parsed from, and configuration() uses it as its
     * cache key.
     */
    private String configurationText;
    private JSONObject configuration;

    public String userName;
    public String userPassword;

    public SessionData(Context context) {
        this.context = context.getApplicationContext();
        try {
            // The \A delimiter makes Scanner return the whole resource as a single token.
            Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.default_configuration), "UTF-8").useDelimiter("\\A");
            // Invalid default JSON throws IllegalStateException when the first SessionData is
            // built, not at a later read.
            defaults = new JSONObject(scanner.next());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        userName = prefs(context).getString("user_name", null);
        userPassword = prefs(context).getString("user_password", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored server configuration, parsed again whenever a new one has been stored.
     */
    private JSONObject configuration() {
        // With nothing stored the text is "{}", an empty object, so every key falls back to the
        // defaults.
        String text = prefs(context).getString(CONFIGURATION, "{}");
        // configurationText is null on the first call, so the first call always parses. After
        // that, only a changed stored text is parsed again.
        if (!text.equals(configurationText)) {
            try {
                configuration = new JSONObject(text);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            configurationText = text;
        }
        return configuration;
    }

    /**
     * The configuration object holding key (server first, then defaults), or null.
     */
    private JSONObject source(String key) {
        // has checks only that the key is present. A server key wins even if its value is null or
        // of another type than the caller expects.
        if (configuration().has(key)) {
            // configuration holds the object that the configuration() call just above parsed or
            // confirmed.
            return configuration;
        }
        return defaults.has(key) ? defaults : null;
    }

    /**
     * A value of a key ending in "_URL" that starts with "/" is prefixed with the server address.
     * null when the key is in neither configuration.
     */
    public String getString(String key) {
        JSONObject source = source(key);
        if (source == null) {
            return null;
        }
        String value = source.optString(key);
        // For example, key "LOGO_URL" with value "/img/logo.png" becomes server_url followed by
        // "/img/logo.png". A value that does not start with "/", or a key that does not end in
        // "_URL", is returned unchanged.
        if (key.endsWith("_URL") && value.startsWith("/")) {
            value = context.getString(R.string.server_url) + value;
        }
        return value;
    }

    public int getInt(String key) {
        JSONObject source = source(key);
        // A missing key gives 0, and so does a value that is not a number.
        return source == null ? 0 : source.optInt(key);
    }

    public boolean getBool(String key) {
        JSONObject source = source(key);
        // A missing key gives false.
        return source != null && source.optBoolean(key);
    }

    public double getDouble(String key) {
        JSONObject source = source(key);
        // A missing or non-numeric value gives 0.
        return source == null ? 0 : source.optDouble(key, 0);
    }

    /**
     * The result is never null. A missing key or a value that is not an array gives an empty list,
     * and each entry is returned as text.
     */
    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        JSONObject source = source(key);
        JSONArray array = (source == null) ? null : source.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public List<String> getSuccessReasons() {
        return getList("SUCCESS_REASONS");
    }

    public List<String> getFailureReasons() {
        return getList("FAILURE_REASONS");
    }

    public List<String> getPartialFailureReasons() {
        return getList("PARTIAL_FAILURE_REASONS");
    }

    public boolean haveSuccessReasons() {
        return !getSuccessReasons().isEmpty();
    }

    /**
     * Keeps the driver's credentials across starts (LoginActivity).
     */
    public void saveCredentials(String user, String password) {
        userName = user;
        userPassword = password;
        // The fields are set first, so reads on this shared instance see the new credentials
        // before apply finishes writing in the background.
        prefs(context).edit().putString("user_name", user).putString("user_password", password).apply();
    }

    public String getCurrentItinerary(Context ctx) {
        // This returns "" when no route has been stored yet.
        return prefs(ctx).getString("current_itinerary", "");
    }

    public void saveCurrentItinerary(Context ctx, String itineraryId) {
        prefs(ctx).edit().putString("current_itinerary", itineraryId).apply();
    }

    public String getCurrentItineraryVersion(Context ctx) {
        return prefs(ctx).getString("current_itinerary_version", "");
    }

    public void saveCurrentItineraryVersion(Context ctx, String version) {
        prefs(ctx).edit().putString("current_itinerary_version", version).apply();
    }

    public String getLastItinerary(Context ctx) {
        return prefs(ctx).getString("last_itinerary", "");
    }

    public void saveLastCurrentItinerary(Context ctx, String itineraryId) {
        prefs(ctx).edit().putString("last_itinerary", itineraryId).apply();
    }

    public boolean getItineraryFinished(Context ctx) {
        return prefs(ctx).getBoolean("itinerary_finished", false);
    }

    public void saveItineraryFinished(Context ctx, boolean finished) {
        prefs(ctx).edit().putBoolean("itinerary_finished", finished).apply();
    }

    public String getFriendlyId(Context ctx) {
        return prefs(ctx).getString("friendly_id", "");
    }

    public void saveFriendlyId(Context ctx, String friendlyId) {
        prefs(ctx).edit().putString("friendly_id", friendlyId).apply();
    }

    /**
     * Stores when the current route ends (the route's "ends_at").
     */
    public void updateItineraryExpiration(Context ctx, String endsAt) {
        prefs(ctx).edit().putString("itinerary_expiration", endsAt).apply();
    }

    /**
     * Fetches the configuration with the user's credentials and stores it. The listener is told
     * in every case; offline or rejected, the stored configuration stays and configChanges is
     * false.
     */
    public void checkForConfigurationUpdates(final ConfigurationUpdateListener listener) {
        // The URL is built from server_url. The "configuration" tag is passed as the request type,
        // and the listener receives it back as type.
        HttpRequest request = new HttpRequest("GET", context.getString(R.string.server_url) + "/api/configuration", new HttpRequestListener() {
            @Override
            public void onRequestComplete(String result, String type) {
                // changed stays false unless a valid JSON answer differs from the stored
                // configuration.
                boolean changed = false;
                try {
                    JSONObject received = new JSONObject(result);
                    // The comparison with the stored configuration happens before it is
                    // overwritten on the next line.
                    changed = !received.toString().equals(configuration().toString());
                    // The answer is stored even when it is unchanged; configuration() parses again
                    // only if the text differs.
                    prefs(context).edit().putString(CONFIGURATION, received.toString()).apply();
                } catch (JSONException e) {
                    // An answer that is not valid JSON leaves the stored configuration as it was.
                    Util.logError("CONFIGURATION", "Invalid configuration: " + e.getMessage());
                }
                // This runs whether or not parsing succeeded, so the listener is always told.
                listener.onConfigurationUpdate(changed);
            }

            @Override
            public void onError(String error, int code, String type) {
                Util.log("CONFIGURATION", "Not updated, code " + code + ": " + error);
                listener.onConfigurationUpdate(false);
            }
        }, "configuration");
        // The credentials are null until saveCredentials has been called, or stored values were
        // read in the constructor.
        request.setAuthParams(userName, userPassword);
        request.execute();
    }

    /**
     * Warns when more rows wait to be sent than PENDING_DATA_LIMIT.
     */
    public void showPendingDataOverLimit(Activity activity) {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(activity);
        dataSource.open();
        int pending = dataSource.countPendingData();
        dataSource.close();
        // The limit comes from the configuration, and a missing key gives 0, so then any pending
        // row warns. With a limit of 50, 51 pending rows show the popup and 50 do not.
        if (pending > getInt("PENDING_DATA_LIMIT")) {
            Util.showPopUp(activity, activity.getString(R.string.popup_title), activity.getString(R.string.pending_data_over_limit, pending));
        }
    }
}
