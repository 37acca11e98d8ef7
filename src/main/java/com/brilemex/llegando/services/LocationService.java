/*
 * Runs a started Android service that, while a current itinerary with items exists, stays in the
 * foreground with an ongoing notification, requests high-accuracy fused location updates and
 * handles each fix. Each fix is broadcast inside the app as a position string, saved as the last
 * location, stored as a trackpoint for the current itinerary, and passed to a DistanceMeasurement
 * that calls back through the listener methods. A receiver registered at start delivers the
 * current stop ids, which go to that measurement and are kept for later starts. onStartCommand
 * sets up the notification manager, measurement and client that the later handlers use; onDestroy
 * removes the location request, receiver and notification.
 */
package com.brilemex.llegando.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brilemex.llegando.R;
import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.activities.ItineraryActivity;
import com.brilemex.llegando.activities.LoginActivity;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.broadcastreceivers.ItineraryStopListener;
import com.brilemex.llegando.broadcastreceivers.ItineraryStopReceiver;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.ApplicationLifecycleManager;
import com.brilemex.llegando.util.DistanceMeasurement;
import com.brilemex.llegando.util.Util;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service implements DistanceTrackingListener, ItineraryStopListener {

    /**
     * The channel with this id is deleted and recreated on every start after the first one of an
     * instance.
     */
    private static final String CHANNEL_ID = "channel_01";
    /**
     * Shared by the foreground placeholder, the running notification and stop warnings, so each
     * one replaces the one shown before it.
     */
    public static final int NOTIFICATION_ID = 12345678;
    private static final int notificationID = 1;

    private NotificationManager mNotificationManager;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    private static final String PACKAGE_NAME = "com.routinguc.llegando.mobile.android";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    // Value of Context.RECEIVER_NOT_EXPORTED (API 33); ignored by earlier platform versions.
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;


    /**
     * Last stop ids from onStopIdUpdated, null until the first update; kept so a
     * DistanceMeasurement made by a later start gets them too.
     */
    private ArrayList<String> currentStop = null;
    /**
     * Replaced only when null or when its stop flag is set, so a running job is not started again
     * on every fix.
     */
    LocationJobScheduler jobScheduler = null;
    private DistanceMeasurement distanceMeasurement;
    /**
     * Created once per service instance and reused by every successful start.
     */
    private ItineraryStopReceiver currentStopIdReceiver;

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Runs before the abort check, so on O and later the foreground notification is posted
        // even for a start that ends in stopSelf.
        createNotificationChannel();
        boolean abort = false;
        if (intent != null) {
            // A restart after START_STICKY can pass a null intent, which counts as no abort.
            abort = intent.getBooleanExtra("abort", false);
        }
        LlegandoDataSource llegandoDS = LlegandoDataSource.getInstance(this);
        llegandoDS.open();
        // The database is opened and closed around each read, here and in every other method that
        // uses it.
        List<ItineraryItem> itinerary = llegandoDS.getItineraryItemList(BaseActivity.getSessionData(getApplicationContext()).getCurrentItinerary(getApplicationContext()));
        llegandoDS.close();
        String idItinerary = BaseActivity.getSessionData(getApplicationContext()).getCurrentItinerary(getApplicationContext());
        // Stops when aborted, when the itinerary has no items, or when no itinerary id is set;
        // START_NOT_STICKY keeps the system from recreating the service afterwards.
        if (abort || itinerary == null || itinerary.size() <= 0 || idItinerary == null || idItinerary.length() <= 0) {
            Util.log("<LLEGANDO>   ", getResources().getString(R.string.sin_itinerario));
            stopSelf();
            return START_NOT_STICKY;
        } else {
            Util.log("<LLEGANDO>   ", "Iniciando GPS");
            // Each start replaces the previous measurement, with this service as its listener.
            distanceMeasurement = new DistanceMeasurement(getBaseContext(), this);
            // Passes on stop ids received before this start, since the new measurement has none
            // yet.
            if (currentStop != null) {
                distanceMeasurement.updateCurrentStop(currentStop);
            }

            //Auto stop active id
            if (currentStopIdReceiver == null) {
                currentStopIdReceiver = new ItineraryStopReceiver(this);
            }
            IntentFilter filter = new IntentFilter("com.brilemex.llegando.STOP_ID_UPDATE");
            // The overload that takes flags exists from API 26; earlier versions register with the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(currentStopIdReceiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
            } else {
                registerReceiver(currentStopIdReceiver, filter);
            }


            // stopLocationUpdates nulls the client, so a new client and request are built only
            // after updates were stopped or on the first start.
            if (fusedLocationProviderClient == null) {
                builFusedClient();
            } else {
                Util.log("<LLEGANDO>   ", "Fused clinte already started");
            }
            // Sends COMMAND_SERVICE_STARTED on every successful start, including repeated ones.
            onServiceStarted();
            return START_STICKY;
        }

    }

    /**
     * The request must be built before startLocationUpdates, which passes mLocationRequest and the
     * callback to the client.
     */
    protected synchronized void builFusedClient() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the most recent fix of each delivered batch is handled; earlier fixes in
                // the same batch are dropped.
                Location location = locationResult.getLastLocation(); // get a specific location object
                Util.log("<LLEGANDO>   ", "GPS location: " + location.toString());
                onLocationChanged(location);
            }
        };
        createLocationRequest();
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        //para que no sea ongoing
        stopForeground(true);
        // Before O the ongoing notification is posted with notify only, so it is cancelled here.
        if (mNotificationManager != null) mNotificationManager.cancel(NOTIFICATION_ID);
        // Uses the same callback instance given at request time, then clears the client.
        stopLocationUpdates();
        // Clearing the field in finally makes a repeated call skip the unregister, and any
        // exception from it is swallowed.
        if (currentStopIdReceiver != null) {
            try {
                unregisterReceiver(currentStopIdReceiver);
            } catch (Exception ignored) {
            } finally {
                currentStopIdReceiver = null;
            }
        }
        super.onDestroy();
    }

    /**
     * On the first start the manager is still null, so nothing is deleted; on later starts on O
     * and up, foreground is stopped and the channel removed, then recreated with low importance.
     */
    private void createNotificationChannel() {
        //borramos el channel cada vez que iniciamos el tracking
        if (mNotificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel still used by a foreground service can't be deleted.
            stopForeground(true);
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID);
        }
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification startNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build(); //Build an initial notification and start foreground
            // An empty placeholder makes the service foreground at once; the notify below reuses
            // the same id to give it title and text.
            startForeground(NOTIFICATION_ID, startNotification);
        }
        mNotificationManager.notify(NOTIFICATION_ID, simpleNotification());
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Used in milliseconds for both interval and fastest interval; e.g. 30000 asks for fixes
        // about every 30 seconds and none faster.
        int trackpointPeriod = BaseActivity.getSessionData(getApplicationContext()).getInt("TRACKPOINT_PERIOD");
        Util.log("<LLEGANDO>   17", "time interval: " + trackpointPeriod);
        mLocationRequest.setInterval(trackpointPeriod);
        mLocationRequest.setFastestInterval(BaseActivity.getSessionData(getApplicationContext()).getInt("TRACKPOINT_PERIOD"));
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void stopLocationUpdates() {
        if (fusedLocationProviderClient != null) {
            // Removing by the same callback instance stops exactly the updates requested in
            // startLocationUpdates.
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            fusedLocationProviderClient = null;
        }
    }

    @SuppressWarnings({"MissingPermission"})
    protected void startLocationUpdates() {
        Util.log("<LLEGANDO>   ", "GPS startLocationUpdates");
        if (fusedLocationProviderClient != null) {
            // A null looper delivers callbacks on the calling thread's looper, here the main
            // thread, since onStartCommand runs there.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
            Util.log("<LLEGANDO>   ", "GPS started");
        }
    }

    /**
     * The itinerary id is read again on each fix, so after the session clears it, fixes are
     * neither stored nor uploaded.
     */
    private void sendTrackpoint(Location location) {
        Util.log("<LLEGANDO>   17", "1 trackpoint: " + location.toString());
        String itineraryIDloc = BaseActivity.getSessionData(getApplicationContext()).getCurrentItinerary(getApplicationContext());

        if (itineraryIDloc != null && itineraryIDloc.length() > 0) {
            long insertedID;
            LlegandoDataSource llegandoDS = LlegandoDataSource.getInstance(this);
            llegandoDS.open();
            // Stored with the session VERSION, the position string and the current time formatted
            // by Util.dateFormater.
            insertedID = llegandoDS.insertTrackpoint(BaseActivity.getSessionData(getApplicationContext()).getString("VERSION"), itineraryIDloc, Util.createPositionString(location), Util.dateFormater(System.currentTimeMillis()));
            // A non-positive id only skips the logging; the upload steps below still run.
            if (insertedID > 0) {
                Util.log("<LLEGANDO>   17", "2 trackpoint inserted: : " + itineraryIDloc);
                Util.log("<LLEGANDO>   17", "3 trackpoint inserted: : " + location.toString());
                Util.log("<LLEGANDO>   17", "4 trackpoint inserted: : " + Util.createPositionString(location));
            }
            llegandoDS.close();
            if (jobScheduler == null || jobScheduler.stop) {
                jobScheduler = new LocationJobScheduler(this);
                jobScheduler.execute();
            }
            // Called after every stored trackpoint, whether or not a new job was started.
            Util.activatePendingDataService(getApplicationContext());
        }
    }

    /**
     * Order per fix: broadcast, save last location, store trackpoint, then measure distance, so a
     * measurement failure cannot stop the earlier steps.
     */
    public void onLocationChanged(Location location) {
        Util.log("<LLEGANDO>   ", "GPS Location: " + location.getLatitude() + "," + location.getLongitude() + " Accuracy: " + location.getAccuracy());

        String currentLocationString = Util.createPositionString(location);
        Intent intent = new Intent("com.brilemex.llegando.LOCATION_UPDATE");
        intent.putExtra("location", currentLocationString);
        // setPackage limits the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Util.saveLastLocation(getBaseContext(), currentLocationString);
        sendTrackpoint(location);
        if (distanceMeasurement != null) {
            try {
                distanceMeasurement.calculateDistance(getBaseContext(), location);
            } catch (Exception e) {
                e.printStackTrace();
                Util.log("<LLEGANDO>   ", "Failed calculateDistance");
            }
        }
    }

    @Override
    public void onShowDistanceWarning() {
        // Tells in-app listeners to show the distance warning through the COMMAND_DISTANCE_UPDATE
        // parameter.
        Intent intent = new Intent("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE");
        intent.putExtra("parameter", "com.brilemex.llegando.COMMAND_DISTANCE_UPDATE");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onServiceStarted() {
        Intent intent = new Intent("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE");
        intent.putExtra("parameter", "com.brilemex.llegando.COMMAND_SERVICE_STARTED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onShowNextStopDistanceWarning(String stopId) {
        // No broadcast or notification for a stop already marked arrived or not found in the
        // database.
        if (alreadyArrivedToStop(stopId)) {
            return;
        }
        Intent i = new Intent("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE");
        // Unlike the other DISTANCE_TRACKING_UPDATE broadcasts, the parameter here is the stop id
        // itself rather than a command.
        i.putExtra("parameter", stopId);
        i.setPackage(getPackageName());
        sendBroadcast(i);
        // While the app is in the background, the warning replaces the ongoing notification under
        // the same id.
        if (!ApplicationLifecycleManager.isAppInForeground()) {
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(stopId));
        }
    }

    private Notification simpleNotification() {
        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        // Tapping the running notification opens LoginActivity.
        PendingIntent activityIntent = PendingIntent.getActivity(this,
                0,
                new Intent(this, LoginActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        String text = getString(R.string.service_running_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(text)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setVibrate(new long[]{-1})
                .setSound(null)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());
        builder.setContentIntent(activityIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    /**
     * Tapping it brings ItineraryActivity to onNewIntent, where the stop id travels as
     * "parameter". With request code 0 and FLAG_UPDATE_CURRENT, each new warning overwrites the
     * extras of the earlier pending intent.
     */
    private Notification getNotification(String stopId) {
        Intent intent = new Intent(this, ItineraryActivity.class);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("parameter", stopId);

        PendingIntent activityIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String text = getString(R.string.notification_arrived_next);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(text)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setVibrate(new long[]{-1})
                .setSound(null)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());
        builder.setContentIntent(activityIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    /**
     * Reads the stop's item from the database and returns its arrived flag; a missing item returns
     * true so that no warning is sent for it.
     */
    private boolean alreadyArrivedToStop(String stopId) {
        LlegandoDataSource ds = LlegandoDataSource.getInstance(LocationService.this);
        ds.open();
        ItineraryItem currentStop = ds.getItineraryItem(stopId);
        ds.close();
        if (currentStop == null) {
            return true;
        } else {
            return currentStop.arrived;
        }
    }

    @Override
    public void onStopIdUpdated(ArrayList<String> ids) {
        // Stored as well as forwarded, so a measurement created by a later start can receive the
        // same ids.
        currentStop = ids;
        if (distanceMeasurement != null) {
            distanceMeasurement.updateCurrentStop(ids);
        }
    }
}
