package com.brilemex.llegando.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.SessionData;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.ApplicationLifecycleManager;
import com.brilemex.llegando.util.DistanceMeasurement;
import com.brilemex.llegando.util.Util;

/**
 * Parent of every screen: it holds the session data, starts the background services and turns a
 * pending arrival warning into warningAction.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * One SessionData per application, so every screen and service sees the same configuration
     * and credentials.
     */
    private static SessionData cachedSessionData;
    private static Context cachedContext;

    protected SessionData sessionData;
    protected AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLifecycleManager.register(getApplication());
        sessionData = getSessionData(this);
    }

    public static SessionData getSessionData(Context context) {
        Context appContext = context.getApplicationContext();
        if (cachedSessionData == null || cachedContext != appContext) {
            cachedSessionData = new SessionData(appContext);
            cachedContext = appContext;
        }
        return cachedSessionData;
    }

    /**
     * Starts the GPS tracking service and the pending-data uploader.
     */
    protected void startServices() {
        Util.activateLocationService(this);
        Util.activatePendingDataService(this);
    }

    /**
     * Takes the arrival warning that DistanceMeasurement left, removes it so it is handled once,
     * and hands its stop to warningAction.
     */
    protected void checkForPendingDistanceWarning() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String dbId = prefs.getString(DistanceMeasurement.PENDING_WARNING, null);
        if (dbId == null) {
            return;
        }
        prefs.edit().remove(DistanceMeasurement.PENDING_WARNING).apply();
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        ItineraryItem item = dataSource.getItineraryItem(dbId);
        dataSource.close();
        // The stop may have been finished and removed since the warning was stored.
        if (item == null) {
            return;
        }
        Util.log("<LLEGANDO>   ", "pending distance warning: " + dbId);
        warningAction(Util.getConsolidate(item));
    }

    /**
     * A screen listening to distance updates asks the driver whether they arrived at the stop.
     */
    protected void warningAction(ItineraryItemNew itineraryItemNew) {
        if (this instanceof DistanceTrackingListener) {
            ((DistanceTrackingListener) this).onShowNextStopDistanceWarning(itineraryItemNew.id);
        }
    }
}
