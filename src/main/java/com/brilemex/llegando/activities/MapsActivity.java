/*
 * Shows one itinerary stop on a map beside the device's live position, and hands the user's choice
 * back to the calling activity. onCreate reads the stop from the intent, fills the header and
 * picks the visible buttons by the arrived flag, builds the fused location client and asks for the
 * map asynchronously. Each fix goes from the location callback through onLocationChanged into
 * updateUI, which creates or moves the two markers and reframes the camera according to
 * mAutoZoomMode. The three map buttons set that mode, and a camera move not caused by a button
 * clears it, tracked through mMapChangedByButton. Location updates and the distance-tracking
 * receiver run between onResume and onPause.
 */
package com.brilemex.llegando.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingReceiver;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Implements DistanceTrackingListener so the registered DistanceTrackingReceiver can call back
 * into this screen, and OnMapReadyCallback to receive the map requested in setUpMapIfNeeded.
 */
public class MapsActivity extends BaseActivity implements DistanceTrackingListener, OnMapReadyCallback {
  /**
   * Extra key under which the caller passes the parcelable ItineraryItemNew that
   * updateValuesFromIntent reads.
   */
  public static final String KEY_ITINERARY_ITEM = "itinerary-item";
  /**
   * Result extra that onMobileDeviceArrived sets to true.
   */
  public static final String KEY_ARRIVED = "mapa-arrived";

  public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
  /**
   * Half the normal interval: 10000 / 2 = 5000 ms is the quickest rate at which fixes are
   * accepted.
   */
  public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

  /**
   * Zoom used when centring on a single point, by doZoomMyLocation and doZoomMyDestination.
   */
  protected static final int CONFIG_ZOOM_LEVEL = 18;
  /**
   * Padding in dp around the two-point framing; onCreate converts it to pixels, for example 48 dp
   * at density 2.0 becomes 96 px.
   */
  protected static final float CONFIG_PADDING_ZOOMOUT = 48;
  /**
   * Auto-zoom modes read by updateUI on each fix: OUT frames both points, MY_LOCATION follows the
   * device, NONE leaves the camera where the user put it.
   */
  protected static final int AUTO_ZOOM_NONE = 0;
  protected static final int AUTO_ZOOM_OUT = 1;
  protected static final int AUTO_ZOOM_MY_LOCATION = 2;

  protected TextView mDireccionTitulo;
  protected TextView mDireccionHora;
  protected TextView mDireccionMinutos;
  protected TextView mDireccionAMPM;
  protected TextView mDireccionDate;
  protected TextView title_header;

  private Button mArrivedBtn;
  private Button mDeliveryBtn;
  private Button mDeliverySoonBtn;

  protected Location mCurrentLocation;
  protected LocationRequest mLocationRequest;
  protected LatLng mDestinationLocation;

  private LocationCallback locationCallback;
  private FusedLocationProviderClient fusedLocationProviderClient;
  private DistanceTrackingReceiver distanceTrackingReceiver;

  /**
   * Google Map
   */
  private GoogleMap mMap;
  /**
   * Set only by the map-loaded callback; doZoomOut does nothing until it is true, because bounds
   * framing needs a laid-out map.
   */
  private boolean isMapLoaded = false;

  protected Marker mDestinationMarker;
  protected Marker mMyLocationMarker;

  private ItineraryItemNew itineraryItem;

  protected int mAutoZoomMode;
  /**
   * Set just before a button-driven camera change so the next camera-move-started event keeps the
   * auto-zoom mode; that event resets it to false, so it covers one move only.
   */
  private boolean mMapChangedByButton;

  private int mPaddingZoomOut;
  /**
   * True until the first two-point framing, which jumps; every later framing animates.
   */
  protected boolean mIsFirstZoomOut;

  /**
   * Toolbar back arrow; leaves through onBackPressed, so no result extras are set on this path.
   */
  public View.OnClickListener backListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      onBackPressed();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maps);

    Util.log("<LLEGANDO>   ", "MapsActivity");

    Toolbar toolbar = findViewById(R.id.toolbar);
    TextView titleView = toolbar.findViewById(R.id.toolbar_title);
    titleView.setText("");
    setSupportActionBar(toolbar);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");//This sets the title
    }

    //Theme
    Style.toolbar(toolbar, getSessionData(this));

    View back = findViewById(R.id.toolbar_back);
    back.setVisibility(View.VISIBLE);
    back.setOnClickListener(backListener);


    mDireccionTitulo = findViewById(R.id.itinerary_title);
    mDireccionHora = findViewById(R.id.hours);
    mDireccionMinutos = findViewById(R.id.minutes);
    mDireccionAMPM = findViewById(R.id.ampm);
    mDireccionDate = findViewById(R.id.date);
    mDireccionDate.setTextColor(getResources().getColor(R.color.text_white));
    title_header = findViewById(R.id.contact_name);
    title_header.setVisibility(View.GONE);
    mArrivedBtn = findViewById(R.id.itinerary_at_location);
    mArrivedBtn.setOnClickListener(clickListener);
    Style.normalButton(mArrivedBtn, getSessionData(this));
    mDeliveryBtn = findViewById(R.id.itinerary_report);
    mDeliveryBtn.setOnClickListener(clickListener);
    Style.normalButton(mDeliveryBtn, getSessionData(this));
    mDeliverySoonBtn = findViewById(R.id.itinerary_back_later);
    mDeliverySoonBtn.setOnClickListener(clickListener);
    Style.normalButton(mDeliverySoonBtn, getSessionData(this));
    // Must stay after the view lookups, since it writes into the text views and sets the
    // visibility of the three buttons.
    updateValuesFromIntent(getIntent());

    //Start locations
    builFusedClient();
    setUpMapIfNeeded();

    // Keep the screen on while this activity is shown
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Starts in zoom-out mode so the first fix after the map loads frames both the device and the
    // destination.
    mAutoZoomMode = AUTO_ZOOM_OUT;
    mMapChangedByButton = false;
    mIsFirstZoomOut = true;
    // Converts the dp padding to pixels for newLatLngBounds.
    mPaddingZoomOut = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CONFIG_PADDING_ZOOMOUT, this.getResources().getDisplayMetrics());

    View mapas = findViewById(R.id.full_block);
    Style.backgroundPrimary(mapas, sessionData);
    Style.backgroundPrimary(mapas, getSessionData(this));
  }

  /**
   * The buttons end the screen with RESULT_OK and differ only in their extras: KEY_ARRIVED, an
   * OPTION of EVENT_BACK_LATER, or an OPTION of EVENT_REPORT plus the item.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      switch (view.getId()) {
        case R.id.itinerary_at_location:
          onMobileDeviceArrived(view);
          break;
        // Returns OPTION EVENT_BACK_LATER to the caller with no item attached.
        case R.id.itinerary_back_later:
          Intent intentLater = new Intent();
          intentLater.putExtra("OPTION", ItineraryActivity.EVENT_BACK_LATER);
          setResult(Activity.RESULT_OK, intentLater);
          finish();
          break;
        // Returns OPTION EVENT_REPORT together with the current itinerary item.
        case R.id.itinerary_report:
          Intent intentReport = new Intent();
          intentReport.putExtra("OPTION", ItineraryActivity.EVENT_REPORT);
          intentReport.putExtra("itineraryItem", itineraryItem);
          setResult(Activity.RESULT_OK, intentReport);
          finish();
          break;
      }
    }
  };

  /**
   * Actualizar los valores desde el intent.
   *
   * @param intent
   */
  private void updateValuesFromIntent(Intent intent) {
    if (intent != null) {

      itineraryItem = intent.getParcelableExtra(KEY_ITINERARY_ITEM);
      String title = itineraryItem.title;

      if (title != null) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        Style.toolbar(toolbar, getSessionData(this));
      }

      String addressTitle = itineraryItem.subtitle;

      if (addressTitle != null) {
        mDireccionTitulo.setText(addressTitle);
        mDireccionTitulo.setTextColor(getResources().getColor(R.color.text_white));
      }

      String hours = itineraryItem.dm.hours;
      String minutes = itineraryItem.dm.minutes;
      String ampm = itineraryItem.dm.ampm;
      String date = itineraryItem.dm.date;

      if (hours != null)
        mDireccionHora.setText(hours);
      if (minutes != null)
        mDireccionMinutos.setText(":" + minutes);
      if (ampm != null)
        mDireccionAMPM.setText(ampm);
      if (date != null) {
        mDireccionDate.setText(date);
      }

      mDireccionHora.setTextColor(getResources().getColor(R.color.text_white));
      mDireccionMinutos.setTextColor(getResources().getColor(R.color.text_white));

      // The geolocation is a "latitude,longitude" string; "19.43,-99.13" yields 19.43 and -99.13.
      // A zero in either part leaves mDestinationLocation null, so no destination marker is drawn
      // and doZoomOut returns early.
      String location[] = itineraryItem.geolocation.split(",");
      double latitude = Double.parseDouble(location[0]);
      double longitude = Double.parseDouble(location[1]);

      if (latitude != 0 && longitude != 0) {
        mDestinationLocation = new LatLng(latitude, longitude);
      }


      // Before arrival only the arrived button shows; once arrived equals 1 it is hidden and the
      // report and back-later buttons appear instead.
      boolean isArrived = itineraryItem.arrived == 1;
      mArrivedBtn.setVisibility(isArrived ? View.GONE : View.VISIBLE);
      mDeliveryBtn.setVisibility(isArrived ? View.VISIBLE : View.GONE);
      mDeliverySoonBtn.setVisibility(isArrived ? View.VISIBLE : View.GONE);


    }
  }

  /**
   * Ends the screen, telling the caller the device reached the stop; also reached from
   * warningAction with a null view.
   */
  public void onMobileDeviceArrived(View w) {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(KEY_ARRIVED, true);
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Método Android que se ejecuta cuando la aplicación va al frente de la pantalla
   */
  @Override
  protected void onResume() {
    super.onResume();
    setUpMapIfNeeded();

    // GPS
    startLocationUpdates();

    // Created lazily because onPause and onStop drop the reference after unregistering.
    if (distanceTrackingReceiver == null) {
      distanceTrackingReceiver = new DistanceTrackingReceiver(this);
    }

    IntentFilter filter = new IntentFilter("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE");
    registerReceiver(distanceTrackingReceiver, filter);

    // Runs once on every resume, and again for each broadcast through onShowDistanceWarning.
    checkForPendingDistanceWarning();
  }

  /**
   * Método Android que se ejecuta cuando la aplicación pasa a segundo plano
   */
  @Override
  protected void onPause() {
    super.onPause();
    stopLocationUpdates();

    // The null check and reset let onStop follow onPause without unregistering the same receiver
    // twice.
    if (distanceTrackingReceiver != null) {
      unregisterReceiver(distanceTrackingReceiver);
      distanceTrackingReceiver = null;
    }

  }

  @Override
  protected void onStop() {
    super.onStop();

    // Repeats onPause's cleanup; after a normal pause the receiver is already null, so only the
    // location removal runs again.
    stopLocationUpdates();

    // Quitar el receptor de distancia
    if (distanceTrackingReceiver != null) {
      unregisterReceiver(distanceTrackingReceiver);
      distanceTrackingReceiver = null;
    }

  }

  /**
   * Selección de una opción del menú
   *
   * @param item
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Activa la escucha del GPS
   */
  protected void startLocationUpdates() {
    // With neither fine nor coarse permission it returns without asking for one, so no fixes
    // arrive and no markers are drawn.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
      Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // A null looper delivers the callbacks on the calling thread, here the main thread, so the
    // callback can touch the map directly.
    fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
  }

  /**
   * Apaga la escucha del GPS
   */
  protected void stopLocationUpdates() {
    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
  }

  /**
   * Click en el boton "Mi Ubicación" (con puntero) de la base del mapa
   *
   * @param v
   */
  public void onClickMyLocation(View v) {
    // The location marker exists only after a fix has reached updateUI with the map ready; after
    // centring, each new fix keeps following the device.
    if (null != mMap && null != mMyLocationMarker) {
      doZoomMyLocation();
      mAutoZoomMode = AUTO_ZOOM_MY_LOCATION;
    }
  }

  /**
   * Click en el boton "Mi Destino" (con puntero) de la base del mapa
   *
   * @param v
   */
  public void onClickMyDestination(View v) {
    // Switches auto zoom off so later fixes do not pull the camera away from the destination.
    if (null != mMap && null != mDestinationMarker) {
      doZoomMyDestination();
      mAutoZoomMode = AUTO_ZOOM_NONE;
    }
  }

  /**
   * Click en el boton "Mapa" (con lupa) de la base del mapa
   *
   * @param v
   */
  public void onClickZoomOut(View v) {
    // Needs both markers because the framing spans the device and the destination.
    if (null != mMap && null != mMyLocationMarker && null != mDestinationMarker) {
      doZoomOut();
      mAutoZoomMode = AUTO_ZOOM_OUT;
    }
  }

  /**
   * Centrar el mapa con vista a Mi Ubicación y Mi Destino
   */
  private void doZoomOut() {
    // newLatLngBounds needs the map laid out, so nothing happens before onMapLoaded or before the
    // first fix, nor without a destination. onMapLoaded calls this again once the map is ready.
    if (!isMapLoaded || mCurrentLocation == null || mDestinationLocation == null) return;

    // Corners come from per-axis min and max; a device at (19.40, -99.20) and a destination at
    // (19.43, -99.13) give south-west (19.40, -99.20) and north-east (19.43, -99.13).
    LatLng newSW = new LatLng(Math.min(mCurrentLocation.getLatitude(), mDestinationLocation.latitude),
      Math.min(mCurrentLocation.getLongitude(), mDestinationLocation.longitude));

    LatLng newNE = new LatLng(Math.max(mCurrentLocation.getLatitude(), mDestinationLocation.latitude),
      Math.max(mCurrentLocation.getLongitude(), mDestinationLocation.longitude));

    LatLngBounds bounds = new LatLngBounds(newSW, newNE);

    // Mover cámara
    if (mIsFirstZoomOut) {
      // Cleared before the first move, so only the initial framing skips the animation.
      mIsFirstZoomOut = false;
      mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mPaddingZoomOut));
    } else {
      mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mPaddingZoomOut));
    }
    // Marks this change as button-driven so onCameraMoveStarted keeps the current mode and
    // consumes the flag instead.
    mMapChangedByButton = true;
  }

  /**
   * Callers check that the map and mMyLocationMarker are non-null first.
   */
  private void doZoomMyLocation() {
    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mMyLocationMarker.getPosition(), CONFIG_ZOOM_LEVEL);
    mMap.animateCamera(cu);
    mMapChangedByButton = true;
  }

  private void doZoomMyDestination() {
    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), CONFIG_ZOOM_LEVEL);
    mMap.animateCamera(cu);
    mMapChangedByButton = true;
  }

  // UPDATE
  private void updateUI() {
    // Nothing can be drawn before the first fix.
    if (mCurrentLocation == null) {
      return;
    }

    LatLng lastLocationOnMap = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

    if (mMap != null) {

      // Create or move the marker of my position
      if (mMyLocationMarker == null) {

        // The marker is created on the first fix that arrives with the map ready and only moved
        // afterwards, so a single marker tracks the device.
        mMyLocationMarker = mMap.addMarker(new MarkerOptions().position(lastLocationOnMap).title("Mi Ubicación"));
        mMyLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_location_found));

      } else {
        mMyLocationMarker.setPosition(lastLocationOnMap);
      }

      // A stop without a usable geolocation has no destination, so it gets no marker.
      if (mDestinationMarker == null && mDestinationLocation != null) {
        mDestinationMarker = mMap.addMarker(new MarkerOptions().position(mDestinationLocation).title("Destino"));
      }

      // Re-applies the active mode on each fix; AUTO_ZOOM_NONE leaves the camera untouched.
      if (mAutoZoomMode == AUTO_ZOOM_OUT) {
        doZoomOut();
      } else if (mAutoZoomMode == AUTO_ZOOM_MY_LOCATION) {
        doZoomMyLocation();
      }

    }
  }

  /**
   * Called from the location callback; stores the fix that doZoomOut and updateUI read.
   */
  public void onLocationChanged(Location location) {
    mCurrentLocation = location;
    //Centrar mapa
    updateUI();
  }

  /**
   * Inicializa el cliente de ubicación y empieza la escucha del GPS
   */
  protected synchronized void builFusedClient() {
    // Declared synchronized; builds the client and a callback that forwards only the newest fix in
    // each result to onLocationChanged.
    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
    locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(final LocationResult locationResult) {
        // A result can hold several batched fixes; only the most recent is used.
        Location location = locationResult.getLastLocation();
        Util.log("<LLEGANDO>   ", "GPS location maps: " + location.toString());
        onLocationChanged(location);
      }
    };
    createLocationRequest();
    startLocationUpdates();
  }

  protected void createLocationRequest() {
    // Request built once and reused each time startLocationUpdates runs on resume.
    mLocationRequest = new LocationRequest();
    // in milliseconds
    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

    // in milliseconds
    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

    // High accuracy asks for the most precise fixes the device can give.
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  /**
   * Mapa
   */
  private void setUpMapIfNeeded() {
    // Do a null check to confirm that we have not already instantiated the map.
    if (mMap == null) {
      // Try to obtain the map from the SupportMapFragment.
      ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id
        .map)).getMapAsync(this);
    }
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Fixes that arrived before this were not drawn, since updateUI skips map work while mMap is
    // null; the markers appear on the next fix.
    mMap = googleMap;
    setUpMap();
  }

  private void setUpMap() {

    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    /*
     * Cada vez que empieza a moverse la cámara.
     * Si fue por boton no apagar el auto zoom
     * */

    mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
      @Override
      public void onCameraMoveStarted(int reason) {
        Util.log("***MAP***", "CAmera change listener");

        // A move not flagged by a button, such as a user pan, turns auto zoom off until a button
        // sets a mode again.
        if (!mMapChangedByButton) {
          mAutoZoomMode = AUTO_ZOOM_NONE;
        } else {
          mMapChangedByButton = false;
        }
      }
    });

    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
      @Override
      public void onMapLoaded() {
        // The flag is set before calling doZoomOut so the first framing can run at once if a fix
        // is already known.
        isMapLoaded = true;
        doZoomOut();
      }
    });

  }

  @Override
  public void onShowDistanceWarning() {
    checkForPendingDistanceWarning();
  }

  @Override
  public void onShowNextStopDistanceWarning(String nextItineraryTitle) {
    //TODO: pendiente
  }

  @Override
  protected void warningAction(ItineraryItemNew itineraryItemNew) {
    this.onMobileDeviceArrived(null);

  }

  @Override
  public void onServiceStarted() {
    //Para sobreescribir
  }

}
