/*
 * Shows the driver's current itinerary as a list of consolidated stops and records the stop events
 * the driver performs. Loading runs from load through itineraryRequest to a configuration check,
 * which passes this activity as listener; onConfigurationUpdate then calls RequestItineray, and
 * the server reply reaches onRequestComplete or onError. A successful reply is merged into the
 * local data source, and initItinerary rebuilds the screen and adapter from the database through
 * LoadList. Arrival, postponement, start and finish actions go through tryEvent and processEvent,
 * which compare the stored last location with the stop, then write delivery events and wake the
 * pending-data service. The fields currentItinerary, currentItineraryVersion, currentItemPosition,
 * items and adapter are shared by these paths, the broadcast callbacks and onActivityResult.
 */
package com.brilemex.llegando.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingListener;
import com.brilemex.llegando.broadcastreceivers.DistanceTrackingReceiver;
import com.brilemex.llegando.broadcastreceivers.PendingDataListener;
import com.brilemex.llegando.broadcastreceivers.PendingDataStateReceiver;
import com.brilemex.llegando.data.ConfigurationUpdateListener;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItem;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.data.ListViewAdapter;
import com.brilemex.llegando.data.RouteModel;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.network.HttpRequest;
import com.brilemex.llegando.network.HttpRequestListener;
import com.brilemex.llegando.services.DowloadService;
import com.brilemex.llegando.services.LocationService;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the itinerary HTTP request, the configuration check, the
 * pending-data state receiver and the distance tracking receiver, so each of those paths ends in
 * one of the overridden methods below.
 */
public class ItineraryActivity extends BaseActivity implements HttpRequestListener, ConfigurationUpdateListener, PendingDataListener, DistanceTrackingListener {
    ListView listview;
    /**
     * Event codes passed to tryEvent and compared in processEvent and showAwayAlert; EVENT_REPORT
     * and EVENT_BACK_LATER are also matched against the "OPTION" extra in onActivityResult.
     */
    public final static int EVENT_ARRIVE = 0;
    public final static int EVENT_START = 1;
    public final static int EVENT_FINISH = 2;
    public final static int EVENT_REPORT = 3;
    public final static int EVENT_BACK_LATER = 4;

    //this will indicate if the load was successful
    private boolean firstLoadComplete = false;
    /**
     * Index into the adapter's consolidated stops, not into the raw items list. It is saved in
     * onSaveInstanceState and reset to 0 whenever the itinerary is replaced or a stop is removed.
     */
    private int currentItemPosition = 0;
    /**
     * Copied from the session in load and compared with the server's route id and version in
     * onRequestComplete; an empty id means no itinerary is active.
     */
    private String currentItinerary, currentItineraryVersion;

    //this adapter is to manage the creation of the items and return the views
    private ListViewAdapter adapter;
    //the items of the itineraries
    private List<ItineraryItem> items;
    //stop offered in the "arrived at next stop" dialog
    private ItineraryItemNew nextStop;

    /**
     * The two receivers are registered in onResume and unregistered and nulled in onPause and
     * onStop. Nulling them lets onStop run its checks after onPause without unregistering twice,
     * and lets onResume create fresh ones.
     */
    private PendingDataStateReceiver pendingDataStateReceiver;
    /**
     * Holds only the search dialog, so DialogClose can cancel it from the dialog's own buttons.
     */
    private AlertDialog alertDialog = null;
    private ImageView netState;
    private ImageButton pdfState;
    private DistanceTrackingReceiver distanceTrackingReceiver;
    /**
     * Shown after a search narrows the list; tapping it undoes the search in the adapter and hides
     * the button again.
     */
    private FloatingActionButton reverse;

    /**
     * Shared by the PDF button and both reload buttons, the toolbar one from initItinerary and the
     * one in the reload layout from showReload.
     */
    public View.OnClickListener toolbarListener = new View.OnClickListener() {

        @Override
        public synchronized void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_pdf_download:
                    if (v.isEnabled()) {
                        startDocumentDownload();
                    }
                    break;
                case R.id.itinerary_reload:
                case R.id.toolbar_reload:
                    // The reload path swaps in the loading layout and disables the tapped view
                    // before requesting, so a second tap on the same view does nothing while the
                    // request is out.
                    if (v.isEnabled()) {
                        setContentView(R.layout.layout_loading);
                        v.setEnabled(false);
                        itineraryRequest(false);
                    }
                    break;
            }
        }

    };

    /**
     * The network indicator is enabled only while it is red (offline), so the warning popup
     * appears only when the connection is down.
     */
    public View.OnClickListener netStateListener = new View.OnClickListener() {

        @Override
        public synchronized void onClick(View v) {
            if (v.isEnabled()) {
                Util.showPopUp(ItineraryActivity.this, getResources().getString(R.string.popup_title), getResources().getString(R.string.net_status_warning));
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.layout_itinerary);
        //we load the basic layout stylish
        Util.log("<LLEGANDO>   ", "ItineraryActivity");
        int savedPosition;

        // On recreation the adapter is still null, so selectItineraryItem only has effect later;
        // storing currentItemPosition here lets LoadList select the same stop once the list is
        // rebuilt.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("item_index", 0);
            currentItemPosition = savedPosition;
            selectItineraryItem(savedPosition);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.toolbar_title);
        header.setText("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, getSessionData(ItineraryActivity.this));

        // Call the listview
        listview = findViewById(R.id.itinerary_listView);
        listview.setScrollingCacheEnabled(false);
        // While the adapter has no rows the loading view is shown in place of the list.
        listview.setEmptyView(findViewById(R.id.view_loading));
        // Receivers are created here but only registered in onResume.
        if (pendingDataStateReceiver == null) {
            pendingDataStateReceiver = new PendingDataStateReceiver(this);
        }
        if (distanceTrackingReceiver == null) {
            distanceTrackingReceiver = new DistanceTrackingReceiver(this);
        }
        //load the saved itinerary and request updates
        load();
        Util.log("<LLEGANDO>   ", "modv1t");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("item_index", currentItemPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSessionData(this).showPendingDataOverLimit(this);
        if (pendingDataStateReceiver == null) {
            pendingDataStateReceiver = new PendingDataStateReceiver(this);
        }
        // Registered again on each resume; the action strings must match the ones the broadcasting
        // code sends.
        IntentFilter filterPendingData = new IntentFilter("com.llegando.NOTIFY_STATUS");
        this.registerReceiver(pendingDataStateReceiver, filterPendingData);
        if (distanceTrackingReceiver == null) {
            distanceTrackingReceiver = new DistanceTrackingReceiver(this);
        }
        IntentFilter distanceTrackingFilter = new IntentFilter("com.brilemex.llegando.DISTANCE_TRACKING_UPDATE");
        this.registerReceiver(distanceTrackingReceiver, distanceTrackingFilter);
        // Runs on every resume as well as from onShowDistanceWarning, so the check is not limited
        // to warnings received while the activity is in front.
        checkForPendingDistanceWarning();
    }

    @Override
    protected void onPause() {
        // Unregistering here stops receiver callbacks from touching the UI while the activity is
        // not in front.
        if (pendingDataStateReceiver != null) {
            unregisterReceiver(pendingDataStateReceiver);
            pendingDataStateReceiver = null;
        }
        if (distanceTrackingReceiver != null) {
            unregisterReceiver(distanceTrackingReceiver);
            distanceTrackingReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // After onPause these fields are normally null, so this block only acts if onPause did not
        // clear them.
        if (pendingDataStateReceiver != null) {
            unregisterReceiver(pendingDataStateReceiver);
            pendingDataStateReceiver = null;
        }
        if (distanceTrackingReceiver != null) {
            unregisterReceiver(distanceTrackingReceiver);
            distanceTrackingReceiver = null;
        }
        super.onStop();
    }

    /**
     * A method to load the items of the itineraries
     **/
    private void updateList() {
        // Before the first successful load the screen still shows the loading or reload layout, so
        // there is nothing to rebuild.
        if (firstLoadComplete) {
            initItinerary();
        }
    }

    /**
     * method to load the config of the itinerary from the phone memory the
     * variables and start the itinerary request
     */
    private void load() {
        //shows the loading layout
        setContentView(R.layout.layout_loading);
        //load the content
        currentItinerary = getSessionData(this).getCurrentItinerary(this);
        // These stored values are what onRequestComplete compares against the server's route id
        // and version to decide whether the local items must be rewritten.
        currentItineraryVersion = getSessionData(this).getCurrentItineraryVersion(this);
        //Making the itinerary request
        itineraryRequest(true);
        Util.log("<LLEGANDO>   10", "CURRENT ITINEARY: " + currentItinerary);
    }

    /**
     * Rebuilds the whole itinerary screen: setContentView discards the earlier views, so every
     * toolbar control, listener and the list view must be looked up and bound again here. It is
     * called after a server reply, after a network error with a known itinerary, and through
     * updateList after a stop changes.
     */
    private void initItinerary() {
        setContentView(R.layout.layout_itinerary);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.toolbar_title);
        header.setText(getResources().getString(R.string.itinerary_title, getSessionData(ItineraryActivity.this).getFriendlyId(ItineraryActivity.this)));
        setSupportActionBar(toolbar);
        // The list of the layout just set, not the one of an earlier layout.
        listview = findViewById(R.id.itinerary_listView);
        // Color.parseColor throws IllegalArgumentException when the theme string is not a valid
        // color.
        listview.setDivider(new ColorDrawable(Color.parseColor(sessionData.getString("THEME_DARK_PRIMARY_COLOR"))));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, getSessionData(ItineraryActivity.this));
        // Without the flag the close button keeps the visibility the layout gives it.
        boolean enableClose = sessionData.getBool("ENABLE_CLOSE_BUTTON");
        if (enableClose) {
            ImageButton closebtn = toolbar.findViewById(R.id.toolbar_close);
            closebtn.setVisibility(View.VISIBLE);
            closebtn.setOnClickListener(closeListener);
        }
        ImageButton reload = toolbar.findViewById(R.id.toolbar_reload);
        reload.setVisibility(View.VISIBLE);
        reload.setEnabled(true);
        reload.setOnClickListener(toolbarListener);

        boolean enableSearch = sessionData.getBool("ENABLE_ITEM_SEARCH");
        // The reverse button is looked up and styled whether or not search is enabled; it is
        // hidden below and only shown after a search that leaves rows.
        reverse = findViewById(R.id.search_reverse);
        Style.floatingButton(reverse, sessionData);
        if (enableSearch) {
            View search = toolbar.findViewById(R.id.toolbar_search);
            search.setVisibility(View.VISIBLE);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DisplaySearchDialog("");
                }
            });
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.ReverseSearch();
                    reverse.hide();
                }
            });
        }
        reverse.hide();

        netState = toolbar.findViewById(R.id.toolbar_net_state);
        netState.setVisibility(View.VISIBLE);
        netState.setOnClickListener(netStateListener);
        // The indicator reflects connectivity at the moment the screen is built; onSuccess and
        // onFailure update it afterwards.
        boolean isOnline = Util.isConnectionActive(this);
        if (isOnline) {
            netState.setEnabled(false);
            netState.setColorFilter(Color.GREEN);
        } else {
            netState.setEnabled(true);
            netState.setColorFilter(Color.RED);
        }

        //Required to check if this have packages associated for download
        LoadList();

        // Set after LoadList even when LoadList found no items and switched to the reload layout,
        // so later updateList calls will rebuild the screen.
        firstLoadComplete = true;

        startServices();

        pdfState = toolbar.findViewById(R.id.toolbar_pdf_download);
        // LoadList clears this static flag before loading, so the check sees only what the current
        // load left in it.
        if (ItineraryItem.documentForDownload) {
            Util.log("SIGNATURES79", "HAVE DOCUMMENTS FOR DOWNLLOAD");
            pdfState.setVisibility(View.VISIBLE);
            pdfState.setOnClickListener(toolbarListener);
            boolean autoDownload = sessionData.getBool("DOCUMENT_AUTODOWNLOAD");
            // Automatic download starts only when the saved flag says the documents are not
            // downloaded yet.
            if (autoDownload) {
                if (!checkPDFDownload()) {
                    startDocumentDownload();
                }
            }
        }
    }

    /**
     * Colors the PDF button green or red from the saved download flag and returns that flag. Used
     * to skip automatic downloads and to refresh the button after the download callbacks.
     */
    private boolean checkPDFDownload() {
        if (Util.isPdfDowloaded(this)) {
            pdfState.setColorFilter(Color.GREEN);
            return true;
        } else {
            pdfState.setColorFilter(Color.RED);
            return false;
        }
    }

    /**
     * A non-empty result means the dialog is being reopened to show a message, such as the
     * empty-search text; the list's empty view is cleared then so the loading placeholder does not
     * appear behind a filtered list with no rows.
     */
    private void DisplaySearchDialog(String result) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.SearchDialog);
        LayoutInflater i = getLayoutInflater();
        View v = i.inflate(R.layout.dialog_search, null);
        final EditText input = v.findViewById(R.id.input_search);
        final ImageButton closeImage = v.findViewById(R.id.close_dialog);
        final Button searchButton = v.findViewById(R.id.search_button);

        if (!TextUtils.isEmpty(result)) {
            TextView result_text = v.findViewById(R.id.search_result);
            float[] rounds = new float[]{0, 0, 0, 0, 30, 30, 30, 30};
            result_text.setBackground(Style.CreateAccentRoundedBottomDrawable(0, rounds, sessionData));
            result_text.setText(result);
            result_text.setVisibility(View.VISIBLE);
            listview.setEmptyView(null);
        }

        Style.backgroundDarkPrimary(v, sessionData);
        v.setBackground(Style.CreateDarkDrawable(0, 30, sessionData));
        searchButton.setBackground(Style.CreateAccentDrawable(0, 80, sessionData));
        input.setBackground(Style.CreateAccentBordersDrawable(4, 20, sessionData));

        ad.setView(v);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before DialogClose, which cancels the dialog and restores the
                // loading empty view. A true result from searchItem with zero rows reopens the
                // dialog with the empty message; a true result with rows shows the reverse button;
                // false hides it.
                String searchText = input.getText().toString();
                DialogClose();
                if (adapter.searchItem(searchText)) {
                    if (adapter.getCount() == 0) {
                        DisplaySearchDialog(getString(R.string.search_empty));
                    } else {
                        reverse.show();
                    }
                } else {
                    reverse.hide();
                }
            }
        });
        // Closing through the icon also restores the list's empty view in DialogClose.
        closeImage.setOnClickListener(v1 -> DialogClose());
        alertDialog = ad.create();
        // Opens the soft keyboard together with the dialog so the driver can type at once.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        input.requestFocus();
    }

    /**
     * Restores the loading empty view that a search result dialog removed; calling it with no open
     * dialog only resets the empty view.
     */
    private void DialogClose() {
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        listview.setEmptyView(findViewById(R.id.view_loading));
    }

    /**
     * Reads the raw items of the current itinerary. With FORCE_ORDER 2 only the first item is
     * kept, so for five items the list becomes just items[0] and only one stop is offered.
     */
    private void LoadItems(LlegandoDataSource dataSource) {
        dataSource.open();
        //get the items to show on the screen
        items = dataSource.getItineraryItemList(currentItinerary);
        dataSource.close();
        int forceOrder = (getSessionData(this).getInt("FORCE_ORDER"));
        if (forceOrder == 2) {
            // With zero or one item the list is left as read; the size check also keeps get(0)
            // away from an empty list.
            if (items.size() > 1) {
                ItineraryItem item = items.get(0);
                items.clear();
                items.add(item);
            }
        }
    }

    /**
     * Groups the raw items into stops with Util.consolidateItems, so it needs LoadItems to have
     * filled items first. A stop with any package that has a stored POSTPONED delivery event is
     * marked not arrived, which shows postponed stops as pending again.
     */
    private List<ItineraryItemNew> LoadPackages(LlegandoDataSource dataSource) {
        List<ItineraryItemNew> listNew = Util.consolidateItems(items);
        DeliveryEvent pendingEvent;
        dataSource.open();
        for (ItineraryItemNew aux : listNew) {
            for (ItineraryPackage itineraryPackage : aux.packages) {
                pendingEvent = dataSource.getDeliveryEvent("" + itineraryPackage.itinerary_item_id, false);
                // equalsIgnoreCase lets "postponed" in any letter case match.
                if (pendingEvent != null && pendingEvent.status.equalsIgnoreCase("POSTPONED")) {
                    aux.setArrived(0);
                }
            }
        }
        dataSource.close();
        Util.log("FASE 2", "itemsNew size: " + listNew.size());
        return listNew;
    }

    /**
     * With items it binds a new adapter and reselects the saved position. With none the itinerary
     * is treated as over: a non-empty id is saved as the last itinerary, the current id and
     * version are cleared in memory and session, and the reload layout is shown.
     */
    private void LoadList() {
        ItineraryItem.documentForDownload = false;
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);

        LoadItems(dataSource);
        if (items.size() > 0) {
            // Looked up again because the layout can have changed since the list view was first
            // found.
            listview = findViewById(R.id.itinerary_listView);
            listview.setEmptyView(findViewById(R.id.view_loading));
            listview.setScrollingCacheEnabled(false);

            List<ItineraryItemNew> listNew = LoadPackages(dataSource);

            adapter = new ListViewAdapter(this, listNew);

            // The current stop is set on the adapter before it is attached so the first drawing
            // already marks it; selectItineraryItem then also broadcasts its ids.
            adapter.setCurrentItineraryItem(currentItemPosition, currentItinerary);
            listview.setAdapter(adapter);
            selectItineraryItem(currentItemPosition);

            //When clicking on an item, it becomes the selected stop.
            listview.setOnItemClickListener(listClickListener);

            Style.backgroundDarkPrimary(listview, sessionData);
        } else {
            if (!currentItinerary.isEmpty()) {
                getSessionData(this).saveLastCurrentItinerary(this, currentItinerary);
            }
            currentItinerary = "";
            currentItineraryVersion = "";
            getSessionData(this).saveCurrentItinerary(this, currentItinerary);
            getSessionData(this).saveCurrentItineraryVersion(this, currentItineraryVersion);

            showReload("");
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and needs no call permission;
     * the resolveActivity check avoids ActivityNotFoundException on devices with no dialer.
     */
    public void call(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the mail screen out of the back stack once the driver leaves
     * it.
     */
    public void sendEmail(String email) {
        Intent intent = new Intent(this, MailTemplateActivity.class);
        intent.putExtra("email", email);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * This view will be showed if there was an error connecting the first tie
     * Display a warning message and a reload button.
     **/
    public void showReload(String message) {
        // With an empty message the layout's own reload text stays in place.
        setContentView(R.layout.layout_itinerary_reload);
        if (message.length() > 0) {
            ((TextView) findViewById(R.id.itinerary_reload_msg)).setText(message);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.toolbar_title);
        header.setText("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        Style.toolbar(toolbar, getSessionData(ItineraryActivity.this));

        // Unlike initItinerary, the close button here is shown regardless of the
        // ENABLE_CLOSE_BUTTON setting.
        ImageButton closebtn = toolbar.findViewById(R.id.toolbar_close);
        closebtn.setVisibility(View.VISIBLE);
        closebtn.setOnClickListener(closeListener);

        Button reload = findViewById(R.id.itinerary_reload);
        reload.setEnabled(true);
        // Handled by the itinerary_reload case of toolbarListener, which reloads without stopping
        // the pending-data service.
        reload.setOnClickListener(toolbarListener);
        String url = getSessionData(this).getString("LOGO_URL");
        // With no logo URL the layout's logo stays; otherwise Picasso shows the bundled logo while
        // loading and if the load fails.
        if (url != null) {
            ImageView logo = findViewById(R.id.logo);
            Picasso.with(this)
                    .load(url)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .into(logo);
        }
    }

    /**
     * This only check for itinerary updates and start the requested
     **/
    private void itineraryRequest(boolean isFirst) {
        // Only the first request, from load, stops the pending-data service here; RequestItineray
        // stops it again before sending, and onRequestComplete starts it when a reply arrives.
        if (isFirst) {
            Util.stopPendingDataService(this);
        }
        //Check for configuration updates; the itinerary is requested once the check is done.
        getSessionData(this).checkForConfigurationUpdates(this);
    }

    /**
     * Any exception while parsing or storing the reply is caught and logged, and initItinerary is
     * then not reached, so the loading layout stays on screen until the driver can reload.
     */
    @Override
    public void onRequestComplete(String result, String type) {
        //Handle response from server
        Util.log("SIGNATURES79", "resposne: " + result);

        // Restarted for every reply, before its content is checked.
        Util.startPendingDataService(this);
        try {
            Gson gson = new GsonBuilder().create();
            RouteModel routeModel = gson.fromJson(result, RouteModel.class);
            // A reply without a route id saves nothing and does not call initItinerary.
            if (routeModel != null && routeModel.itinerary_route_id != null && !routeModel.itinerary_route_id.isEmpty()) {
                String newRouteId = routeModel.itinerary_route_id;
                String newVersion = routeModel.route_version;
                String expires = routeModel.ends_at;
                String friendly_id = routeModel.friendly_id;
                getSessionData(this).saveFriendlyId(this, (friendly_id == null) ? "" : friendly_id);
                String lastRouteId = getSessionData(this).getLastItinerary(this);
                Util.log("SIGNATURES90", "last itinerary: " + lastRouteId + " received itinerary: " + newRouteId);
                boolean isFinished = getSessionData(this).getItineraryFinished(this);
                Util.log("SIGNATURES90", "isFinished: " + isFinished);
                // Three cases rewrite the local items. First, a finished route where the server
                // sends a different id: last "R1", new "R2". Second, an unfinished route whose id
                // changed: current "R1", new "R2". Third, an unfinished route with the same id but
                // a new non-empty version: "3" to "4". An empty new version skips the version
                // comparison, and a finished route whose id equals the last one is not loaded
                // again.
                if ((isFinished && !lastRouteId.equals(newRouteId)) || (!isFinished && !newRouteId.equals(currentItinerary)) || (!isFinished && (newVersion.length() > 0) && !currentItineraryVersion.equals(newVersion))) {
                    getSessionData(this).saveItineraryFinished(this, false);
                    Util.log("SIGNATURES79", "ROUTE UPDATING....");
                    // Marks the PDF documents as not downloaded for the new route data.
                    Util.saveFlag(this, "PDF_DOWNLOAD", false);
                    LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
                    dataSource.open();
                    List<ItineraryItem> oldItemList = null;
                    // A new route id deletes the old itinerary's rows and inserts fresh ones; the
                    // same id, a version change, keeps the old rows so their local state can be
                    // merged below.
                    if (!newRouteId.equals(currentItinerary)) {
                        Util.log("SIGNATURES90", "New itinerary id detected, deleting bd");
                        dataSource.deleteItineraryItemByItineraryId(currentItinerary);
                    } else {
                        Util.log("SIGNATURES90", "No new itinerary id detected");
                        oldItemList = dataSource.getItineraryItemList(currentItinerary);
                    }
                    currentItinerary = newRouteId;
                    currentItineraryVersion = newVersion;
                    // Stop positions no longer match the new data, so the selection goes back to
                    // the first stop.
                    currentItemPosition = 0;
                    getSessionData(this).saveCurrentItinerary(this, currentItinerary);
                    getSessionData(this).saveCurrentItineraryVersion(this, currentItineraryVersion);
                    getSessionData(this).updateItineraryExpiration(this, expires);

                    // The reply is parsed again with org.json so each item's full JSON text can be
                    // stored unchanged.
                    JSONObject data = new JSONObject(result);
                    JSONArray currentArray = data.getJSONArray("items");
                    JSONObject obj;
                    for (int i = 0; i < currentArray.length(); i++) {
                        obj = currentArray.getJSONObject(i);
                        Util.log("***OBJ***", obj.toString());
                        // When merging, a server item matching a local row by itinerary_item_id
                        // updates that row with the new JSON and keeps its arrived flag from the
                        // local status. An unmatched item is skipped when a delivery event already
                        // exists for its id, and otherwise is inserted like an item of a new
                        // route.
                        if (oldItemList != null) {
                            String id = obj.getString("itinerary_item_id");
                            ItineraryItem oldItem = null;
                            String oldStatus = null;
                            for (ItineraryItem oldAux : oldItemList) {
                                if (oldAux.itinerary_item_id.equals(id)) {
                                    oldItem = oldAux;
                                    oldStatus = oldItem.status;
                                    // The arrived flag is 1 only when the local status was
                                    // "arrival", compared without regard to case.
                                    dataSource.updateItineraryItem(oldItem.dbId, obj.toString(), oldStatus.equalsIgnoreCase("arrival") ? 1 : 0, 1);
                                    Util.log("SIGNATURES90", "Local status: " + oldStatus);
                                    break;
                                }
                            }
                            if (oldStatus != null) {
                                Util.log("SIGNATURES90", "Local itinerary item detected");
                            } else {
                                Util.log("SIGNATURES90", "No local status detected");
                                DeliveryEvent de = dataSource.getDeliveryEvent(id, false);
                                if (de != null) {
                                    Util.log("SIGNATURES90", "Event delivery pending detected");
                                } else {
                                    Util.log("SIGNATURES90", "No event delivery pending detected");
                                    String status = null;
                                    if (obj.has("status")) {
                                        status = obj.getString("status");
                                    }
                                    // Only items with status arrival, pending or postponed are
                                    // stored; a missing status or any other value leaves the item
                                    // out of the local list.
                                    if ((status != null) && ((status.equalsIgnoreCase("arrival")) || (status.equalsIgnoreCase("pending")) || (status.equalsIgnoreCase("POSTPONED")))) {
                                        dataSource.insertItineraryItem(currentItinerary, obj.toString(), (status.equalsIgnoreCase("arrival")) ? 1 : 0, 1);
                                    }
                                }
                            }
                        } else {
                            String status = null;
                            if (obj.has("status")) {
                                status = obj.getString("status");
                            }
                            if ((status != null) && ((status.equalsIgnoreCase("arrival")) || (status.equalsIgnoreCase("pending")) || (status.equalsIgnoreCase("POSTPONED")))) {
                                dataSource.insertItineraryItem(currentItinerary, obj.toString(), (status.equalsIgnoreCase("arrival")) ? 1 : 0, 1);
                            }
                        }
                    }
                    dataSource.close();
                    // Lets later updateList calls rebuild the screen from the rows just written.
                    firstLoadComplete = true;
                } else {
                    Util.log("SIGNATURES90", "Itinerary: No update need");
                }
                // Runs whether or not an update was needed, moving the screen off the loading
                // layout for any reply with a route id.
                initItinerary();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.log("itinerary error", e.getMessage());
        }
    }

    /**
     * A 404 drops the local itinerary and shows the reload screen with the server's "error" text,
     * or the default text when the body lacks it. Code 0 keeps local data and rebuilds the screen
     * if an itinerary id is known, leaving the loading layout otherwise. Any other code sends the
     * driver to the login screen.
     */
    @Override
    public void onError(String error, int code, String type) {
        Util.log("ERRORTRX", "............" + code + ", res: " + error + ", req: " + type);
        if (code == 404) {
            deleteCurrentItinerary();
            String finalMsg;
            try {
                JSONObject obj = new JSONObject(error);
                if (obj.has("error")) {
                    finalMsg = obj.getString("error");
                } else {
                    finalMsg = getResources().getString(R.string.popup_default);
                }
            } catch (JSONException e) {
                finalMsg = getResources().getString(R.string.popup_default);
            }
            showReload(finalMsg);
        } else if (code == 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (currentItinerary.length() > 0) {
                initItinerary();
            }
        } else {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            goToLogin();
        }
    }

    /**
     * Counts the local rows before deleting them: the itinerary is saved as finished only when
     * none were left. It is then stored as the last itinerary, which onRequestComplete compares
     * against so a finished route with the same id is not loaded again, and the current id and
     * version are cleared.
     */
    private void deleteCurrentItinerary() {
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        List<ItineraryItem> items = dataSource.getItineraryItemList(currentItinerary);
        boolean isFinished = false;
        if (items.size() < 1) {
            isFinished = true;
        }
        dataSource.deleteItineraryItemByItineraryId(currentItinerary);
        dataSource.close();
        Util.log("SIGNATURES90", "Deleting Current itinerary: " + currentItinerary);
        getSessionData(this).saveLastCurrentItinerary(this, currentItinerary);
        getSessionData(this).saveItineraryFinished(this, isFinished);

        currentItinerary = "";
        currentItineraryVersion = "";
        getSessionData(this).saveCurrentItinerary(this, currentItinerary);
        getSessionData(this).saveCurrentItineraryVersion(this, currentItineraryVersion);
        // Read back only to log what was stored.
        String uLastItinerary = getSessionData(this).getLastItinerary(this);
        Util.log("SIGNATURES90", "Updating Last itinerary: " + uLastItinerary);
    }

    /**
     * Clears the saved download flag before the button color changes, so checkPDFDownload reports
     * red until a download succeeds.
     */
    private void resetDocumentDownload() {
        Util.savePDFDownload(this, false);
        pdfState.setColorFilter(Color.RED);
    }

    private void startDocumentDownload() {
        resetDocumentDownload();
        // Yellow marks a download in progress; onDownloadSuccess and onDownloadFailure later
        // recolor the button through checkPDFDownload.
        pdfState.setColorFilter(Color.YELLOW);
        Util.log("SIGNATURE", "have files to download");
        Intent download = new Intent();
        download.putExtra("itineraryId", currentItinerary);
        // JobIntentService-style enqueue work; each enqueue for the same service class must use
        // the same job id, here 1000.
        DowloadService.enqueueWork(getApplicationContext(), DowloadService.class, 1000, download);
    }

    /**
     * Gates an event on the stored last location. No location shows the away alert, which still
     * lets the driver confirm. A fresh location goes straight to processEvent. A stale one
     * restarts the location service and asks the driver; on confirmation processEvent runs with
     * the coordinates already read, not a new fix.
     */
    public void tryEvent(final int eventType) {
        final ItineraryItemNew itineraryItem = adapter.getItem(currentItemPosition);
        String lastLocation = Util.getLastLocation(this);
        if (lastLocation.equals("")) {
            showAwayAlert(eventType, itineraryItem, getString(R.string.gps_no_last_location));
        } else {
            try {
                final JSONObject loc = new JSONObject(lastLocation);
                // The Location object only carries the coordinates for distanceTo, so its provider
                // name is left empty.
                final Location current = new Location("");
                current.setLatitude(loc.getDouble("latitude"));
                current.setLongitude(loc.getDouble("longitude"));
                if (Util.isRefresh(loc.getLong("time_captured_epoch"))) {
                    processEvent(eventType, loc, itineraryItem, current);
                } else {
                    Util.stopLocationService(this);
                    Util.activateLocationService(this);
                    Util.showConfimration(this, getString(R.string.popup_title), getString(R.string.updating_last_location), (dialog, id) -> {
                        try {
                            processEvent(eventType, loc, itineraryItem, current);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accuracy widens the allowed radius. With CLOSE_TO_STOP_RADIUS 100 and accuracy 25, a
     * distance of 110 meters is inside 125 and acts at once, while 130 meters shows the away
     * alert. Back-later inside the radius still goes through the confirmation dialog. Any other
     * event type does nothing.
     */
    private void processEvent(int eventType, JSONObject loc, ItineraryItemNew itineraryItem, Location current) throws JSONException {
        double accuracy = 0;
        if (loc.has("accuracy") && !loc.isNull("accuracy")) {
            accuracy = loc.getDouble("accuracy");
        }
        if (itineraryItem != null) {
            // distanceTo returns meters, so the configured radius and the accuracy are compared in
            // meters.
            if (current.distanceTo(itineraryItem.location) <= getSessionData(this).getDouble("CLOSE_TO_STOP_RADIUS") + accuracy) {
                if (eventType == ItineraryActivity.EVENT_ARRIVE) {
                    sendArrivedEvent(itineraryItem);
                } else if (eventType == ItineraryActivity.EVENT_FINISH) {
                    tryFinishRoute();
                } else if (eventType == ItineraryActivity.EVENT_START) {
                    initRoute();
                } else if (eventType == ItineraryActivity.EVENT_BACK_LATER) {
                    showAwayAlert(eventType, itineraryItem, getString(R.string.gps_close));
                }
            } else {
                showAwayAlert(eventType, itineraryItem, getString(R.string.gps_away));
            }
        }
    }

    /**
     * With more than one stop left the driver must confirm finishing with stops unreported; with
     * one or none the route finishes directly.
     */
    private void tryFinishRoute() {
        if (adapter.getCount() > 1) {
            new AlertDialog.Builder(ItineraryActivity.this).setTitle(getString(R.string.confirmation_title))
                    .setMessage("Aún quedan paradas sin reportar.")
                    .setCancelable(true)
                    .setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishRoute();
                        }
                    })
                    .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            finishRoute();
        }
    }

    /**
     * On confirmation it dispatches like processEvent. For back-later, MAX_PHOTOS_ON_POSTPONED 0
     * records the postponement at once; any other value opens the report screen, and its result
     * returns under request code 11103.
     */
    public void showAwayAlert(final int eventType, final ItineraryItemNew itineraryItem, String message) {
        getSessionData(this);
        new AlertDialog.Builder(ItineraryActivity.this).setTitle(getString(R.string.confirmation_title))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (eventType == ItineraryActivity.EVENT_ARRIVE) {
                            sendArrivedEvent(itineraryItem);
                        } else if (eventType == ItineraryActivity.EVENT_FINISH) {
                            tryFinishRoute();
                        } else if (eventType == ItineraryActivity.EVENT_START) {
                            initRoute();
                        } else if (eventType == ItineraryActivity.EVENT_BACK_LATER) {
                            int photos = sessionData.getInt("MAX_PHOTOS_ON_POSTPONED");
                            if (photos == 0) {
                                sendBackLaterEvent(itineraryItem);
                            } else {
                                updateUIState(itineraryItem);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Default entry point, which also lets later stops at the same place be marked arrived when
     * MERGE_SAME_PROFILE is on.
     */
    public void sendArrivedEvent(ItineraryItemNew itineraryItem) {
        sendArrivedEvent(itineraryItem, true);
    }

    /**
     * For each package it removes a stored postponed event, saves the arrived flag, inserts an
     * ARRIVAL event with the last location and contact data, and updates the adapter row. The
     * calls from tryNextItem pass false so each merged stop does not start its own merge pass.
     */
    public void sendArrivedEvent(ItineraryItemNew itineraryItem, boolean mergeSameProfile) {
        itineraryItem.arrived = 1;
        String todayDate = Util.dateFormater(System.currentTimeMillis());

        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        itineraryItem.setArrives_at(todayDate);
        for (ItineraryPackage pkg : itineraryItem.packages) {
            dataSource.deletePostponedDeliveryEvent("" + pkg.itinerary_item_id);
            dataSource.updateItineraryItemArrived(pkg.dbId, itineraryItem.arrived);
            dataSource.insertDeliveryEvents("" + pkg.itinerary_item_id, todayDate, "ARRIVAL", null, null,
                    Util.getLastLocation(this), null, todayDate, pkg.contact_name, pkg.contact_national_nid, null, true);
            if (adapter != null) {
                adapter.updateItemArrived(pkg, itineraryItem.arrived);
            }
        }
        dataSource.close();
        Util.activatePendingDataService(this);
        // Merging needs both the configuration flag and the caller's permission.
        if (getSessionData(this).getBool("MERGE_SAME_PROFILE")) {
            if (mergeSameProfile) {
                tryNextItem(itineraryItem);
            }
        }
    }

    /**
     * Finds the raw index of the stop's last database id, then marks arrived each following raw
     * item at the same geolocation, stopping at the first item elsewhere. Example: raw items at A,
     * A, B with the stop holding only the first A gives index 0; item 1 at A is marked arrived,
     * and item 2 at B ends the loop.
     */
    private void tryNextItem(ItineraryItemNew itineraryItem) {
        boolean update = false;
        if (items != null) {
            List<ItineraryItemNew> listItems = Util.consolidateItems(this.items);
            // Position of the stop's last raw item, as the loop below walks the raw items.
            // Defaults to the list size when it is not found, so the loop starts past that point.
            int index = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).dbId.equals(itineraryItem.db_ids.get(itineraryItem.db_ids.size() - 1))) {
                    index = i;
                    break;
                }
            }
            int j;
            for (j = index + 1; j < items.size(); j++) {
                if (itineraryItem.geolocation.equals(items.get(j).geolocation)) {
                    // consolidated and raw indexes can differ, so the consolidated stop at j is
                    // used only when its id matches the raw item; otherwise a one-item stop is
                    // built from the raw item.
                    if (j < listItems.size()) {
                        if (items.get(j).dbId.equals(listItems.get(j).id)) {
                            sendArrivedEvent(listItems.get(j), false);
                        } else {
                            sendArrivedEvent(Util.getConsolidate(items.get(j)), false);
                        }
                    } else {
                        sendArrivedEvent(Util.getConsolidate(items.get(j)), false);
                    }
                    update = true;
                } else {
                    break;
                }
            }
        }
        // The list is redrawn only if at least one extra stop was marked arrived.
        if (update) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the arrived flag, sets tracking state 1 and writes a POSTPONED event per package,
     * then wakes the pending-data service. A second POSTPONED event per package is then written
     * with false as the last argument, the same value LoadPackages and onRequestComplete pass when
     * reading delivery events.
     */
    public void sendBackLaterEvent(ItineraryItemNew itineraryItem) {
        itineraryItem.arrived = 0;
        String todayDate = Util.dateFormater(System.currentTimeMillis());
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        for (ItineraryPackage pkg : itineraryItem.packages) {
            dataSource.updateItineraryItemArrived(pkg.dbId, itineraryItem.arrived);
            dataSource.updateItineraryItemTrackingState(pkg.dbId, 1);
            dataSource.insertDeliveryEvents("" + pkg.itinerary_item_id, todayDate, "POSTPONED", null, null,
                    Util.getLastLocation(this), null, todayDate, pkg.contact_name, pkg.contact_national_nid, null, true);
            adapter.updateItemArrived(pkg, itineraryItem.arrived);
        }
        Util.activatePendingDataService(this);
        for (ItineraryPackage pkg : itineraryItem.packages) {
            dataSource.insertDeliveryEvents("" + pkg.itinerary_item_id, todayDate, "POSTPONED", null, null,
                    Util.getLastLocation(this), null, todayDate, pkg.contact_name, pkg.contact_national_nid, null, false);
        }
        dataSource.close();
    }

    /**
     * Writes a START event for each package of the selected stop and deletes that stop's rows, so
     * the stop leaves the list; the list is then rebuilt from the first stop.
     */
    public void initRoute() {
        ItineraryItemNew itineraryItem = adapter.getItem(currentItemPosition);
        String todayDate = Util.dateFormater(System.currentTimeMillis());
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        if (itineraryItem != null && itineraryItem.packages.size() > 0) {
            for (ItineraryPackage pkg : itineraryItem.packages) {
                dataSource.insertDeliveryEvents("" + pkg.itinerary_item_id, todayDate, "START", null, null,
                        Util.getLastLocation(this), null, todayDate, pkg.contact_name, pkg.contact_national_nid, null, true);
                dataSource.deleteItineraryItemById(pkg.dbId);
            }
        }
        dataSource.close();
        Util.activatePendingDataService(this);
        currentItemPosition = 0;
        updateList();
    }

    /**
     * Writes FINISH events for the selected stop, then deleteCurrentItinerary removes every row
     * and clears the itinerary id; updateList then reaches LoadList with no items and shows the
     * reload layout.
     */
    public void finishRoute() {
        ItineraryItemNew itineraryItem = adapter.getItem(currentItemPosition);
        String todayDate = Util.dateFormater(System.currentTimeMillis());
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        if (itineraryItem != null) {
            for (ItineraryPackage pkg : itineraryItem.packages) {
                dataSource.insertDeliveryEvents("" + pkg.itinerary_item_id, todayDate, "FINISH", null, null,
                        Util.getLastLocation(this), null, todayDate, pkg.contact_name, pkg.contact_national_nid, null, true);
            }
        }
        deleteCurrentItinerary();
        dataSource.close();
        Util.activatePendingDataService(this);
        currentItemPosition = 0;
        updateList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 11102 is DeliveryActivity's result and 11103 is ReportBackLaterActivity's,
        // both started from this activity; results not marked RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 11101) {
                // The adapter can be missing or empty here, for example after the activity was
                // recreated; one is built from the database but not attached to the list view,
                // only so the getItem calls below work.
                if ((adapter == null) || (adapter.isEmpty())) {
                    LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
                    dataSource.open();
                    items = dataSource.getItineraryItemList(currentItinerary);
                    dataSource.close();
                    if (items.size() > 0) {
                        ArrayList<ItineraryItemNew> listNew = Util.consolidateItems(this.items);
                        adapter = new ListViewAdapter(this, listNew);
                    }
                }
                if ((adapter != null) && (!adapter.isEmpty())) {
                    if ((adapter.getItem(currentItemPosition)) != null) {
                        // These checks are independent, so one result carrying more than one of
                        // these extras triggers each matching action.
                        if (intent.getBooleanExtra("mapa-arrived", false)) {
                            tryEvent(EVENT_ARRIVE);
                        }
                        if (intent.getIntExtra("OPTION", -1) == ItineraryActivity.EVENT_REPORT) {
                            ItineraryItemNew itineraryItem = intent.getParcelableExtra("itineraryItem");
                            Intent deliveryIntent = new Intent(this, DeliveryActivity.class);
                            deliveryIntent.putExtra("itineraryId", itineraryItem.itinerary_id);
                            deliveryIntent.putExtra("itineraryItem", itineraryItem);
                            startActivityForResult(deliveryIntent, 11102);
                        }
                        if (intent.getIntExtra("OPTION", -1) == ItineraryActivity.EVENT_BACK_LATER) {
                            tryEvent(EVENT_BACK_LATER);
                        }
                    }
                }
            } else if (requestCode == 11103) {
                // The back-later report succeeded, so the current stop's packages are shown as not
                // arrived.
                if (adapter != null) {
                    ItineraryItemNew itineraryItem = adapter.getItem(currentItemPosition);
                    itineraryItem.arrived = 0;
                    for (ItineraryPackage pkg : itineraryItem.packages) {
                        adapter.updateItemArrived(pkg, itineraryItem.arrived);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 11102) {
                stopFinished(intent);
            }
        }
    }

    /**
     * Deletes the rows of every package of the reported stop, carried in the "itinerary" extra,
     * shows a toast with its title and rebuilds the list from the first stop. A null intent
     * changes nothing.
     */
    private void stopFinished(Intent intent) {
        if (intent != null) {
            ItineraryItemNew itineraryItem = intent.getParcelableExtra("itinerary");
            Util.activatePendingDataService(getApplicationContext());
            LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
            dataSource.open();
            if (itineraryItem != null && itineraryItem.packages.size() > 0) {
                for (ItineraryPackage pkg : itineraryItem.packages) {
                    dataSource.deleteItineraryItemById(pkg.dbId);
                }
            }
            dataSource.close();
            if (itineraryItem != null) {
                Util.showToast(this, getResources().getString(R.string.finish_stop_id, itineraryItem.title));
            }
            currentItemPosition = 0;
            updateList();
        }
    }

    @Override
    public void onConfigurationUpdate(boolean configChanges) {
        RequestItineray();
    }

    /**
     * Sends a GET to the configured itinerary URL with the session's credentials; the reply comes
     * back to onRequestComplete or onError with type "itinerary".
     */
    private void RequestItineray() {
        Util.stopPendingDataService(this);
        HttpRequest request = new HttpRequest("get", getSessionData(ItineraryActivity.this).getString("ITINERARY_URL"), this, "itinerary");
        request.setAuthParams(getSessionData(ItineraryActivity.this).userName, getSessionData(ItineraryActivity.this).userPassword);
        request.execute();
    }

    /**
     * FORCE_ORDER 1 or 2 allows only the first row to be selected. With 3, other rows are blocked
     * while the first raw item is a DEPOT with pending status; once that depot is no longer
     * pending any row can be chosen.
     */
    private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listView, View headerView, int position, long id) {
            int forceOrder = (getSessionData(ItineraryActivity.this).getInt("FORCE_ORDER"));
            if ((position != 0) && ((forceOrder == 1) || (forceOrder == 2))) {
                return;
            }
            if ((position != 0) && (forceOrder == 3)) {
                ItineraryItem firstItem = items.get(0);
                if (firstItem.item_type.equals("DEPOT")) {
                    if (firstItem.status.equalsIgnoreCase("pending")) {
                        return;
                    }
                }
            }
            selectItineraryItem(position);
        }

    };

    /**
     * Does nothing without an adapter. Otherwise it records the position, marks the stop in the
     * adapter and broadcasts the stop's database ids under STOP_ID_UPDATE.
     */
    private void selectItineraryItem(int position) {
        if (adapter != null) {
            currentItemPosition = position;
            ArrayList<String> stopID = adapter.getItineraryItemDBId(position);
            adapter.setCurrentItineraryItem(currentItemPosition, currentItinerary);
            Intent intent = new Intent("com.brilemex.llegando.STOP_ID_UPDATE");
            intent.putExtra("stop", stopID);
            sendBroadcast(intent);
        }
    }

    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public synchronized void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Connectivity is up, so the indicator turns green and disabled; when called with false it
     * also refreshes the PDF button color.
     */
    @Override
    public void onSuccess(boolean network) {
        if (netState != null) {
            netState.setEnabled(false);
            netState.setColorFilter(Color.GREEN);
        }
        if (!network) {
            checkPDFDownload();
        }
    }

    @Override
    public void onFailure() {
        // The indicator turns red and becomes tappable, which shows the offline warning.
        if (netState != null) {
            netState.setEnabled(true);
            netState.setColorFilter(Color.RED);
        }
    }

    @Override
    public void onDownloadSuccess() {
        Util.showConfimration(this, getString(R.string.popup_title_warning), getString(R.string.download_success_message), (dialog, id) -> dialog.dismiss(), false);
        checkPDFDownload();
    }

    @Override
    public void onDownloadFailure() {
        // The dialog offers continuing, which only dismisses it, or retrying, which restarts the
        // download; the button is recolored from the saved flag meanwhile.
        Util.showAlert(this, getString(R.string.popup_title_warning), getString(R.string.download_failure_message), (dialog, id) ->
                        dialog.dismiss(),
                (dialog, id) -> startDocumentDownload(), getString(R.string.continuar), getString(R.string.try_again), getString(R.string.cancel));
        checkPDFDownload();
    }

    @Override
    public void onShowDistanceWarning() {
        checkForPendingDistanceWarning();
    }

    @Override
    public void onServiceStarted() {
        // Repeats the broadcast of the current stop's ids each time this callback fires.
        selectItineraryItem(currentItemPosition);
    }

    @Override
    public void onShowNextStopDistanceWarning(String parameter) {
        // The location notification is removed before the in-app prompt is shown.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(LocationService.NOTIFICATION_ID);
        }
        showArrivedNextStop(parameter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The "parameter" extra holds the database id that showArrivedNextStop looks for among the
        // stops.
        if (intent.getStringExtra("parameter") != null) {
            showArrivedNextStop(intent.getStringExtra("parameter"));
        }
    }

    /**
     * Finds the first stop whose db_ids contain the given id and asks whether the driver arrived;
     * nothing is shown when no stop matches or no list is loaded. nextStop is a field because the
     * dialog's listener reads it, and a later call replaces it.
     */
    private void showArrivedNextStop(String parameter) {
        if ((adapter == null) || (adapter.isEmpty())) {
            return;
        }
        ItineraryItemNew itineraryItem;
        nextStop = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            itineraryItem = adapter.getItem(i);
            if (itineraryItem.db_ids.contains(parameter)) {
                nextStop = itineraryItem;
                break;
            }
        }
        if (nextStop != null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(getString(R.string.app_name));
            ad.setMessage("¿Llegaste a " + nextStop.title + "?");
            ad.setPositiveButton(R.string.arrived, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToStop(nextStop);
                }
            });
            ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.create().show();
        }
    }

    private void goToStop(ItineraryItemNew item) {
        sendArrivedEvent(item);
    }

    /**
     * Finishing this activity keeps the back button from returning to the itinerary after a login
     * error.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("error", true);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the back-later report with the stop; on RESULT_OK onActivityResult marks it not
     * arrived under request code 11103.
     */
    private void updateUIState(ItineraryItemNew item) {
        Intent intent = new Intent(this, ReportBackLaterActivity.class);
        intent.putExtra("itineraryId", item.itinerary_id);
        intent.putExtra("itineraryItem", item);
        startActivityForResult(intent, 11103);
    }
}
