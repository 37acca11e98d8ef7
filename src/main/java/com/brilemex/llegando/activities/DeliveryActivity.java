/*
 * Shows one stop's packages and lets the user report each one as success, partial or failure,
 * collect signatures, and finish the stop. initLayout(Bundle) takes the itinerary from the intent.
 * initLayout(ItineraryItemNew) then loads each package's latest delivery event and signature paths
 * from the local database, builds one row per package, and decides whether the sign and finish
 * buttons appear. Report and sign taps open ReportActivity or SignActivity, whose results come
 * back through onActivityResult and rebuild the rows. Finishing marks every recorded event as sent
 * and hands the itinerary back with RESULT_OK; back hands it back with RESULT_CANCELED.
 */
package com.brilemex.llegando.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends BaseActivity {

    /**
     * State code sent to the report screen: 1 for success, 4 for partial, 2 for failure, and 0 on
     * a fresh start. It survives recreation through the instance state.
     */
    private int currentState;
    /**
     * Set to true only by a success tap, and carried across recreation with the other saved
     * fields.
     */
    private boolean isConfirming = false;
    /**
     * Taken once when the screen starts without saved state and kept across recreation, so a quick
     * success records when the user reached the stop, not when they tapped.
     */
    private long arrivalTime;
    /**
     * Passed through unchanged to the report and sign screens.
     */
    private String itineraryId;
    /**
     * The stop being worked on. Its packages carry the last delivery events attached from the
     * database, and it is the object returned to the caller on finish or back.
     */
    private ItineraryItemNew itinerary;
    /**
     * Status code (1, 4 or 2) of the last package in row order that has a recognised event. It is
     * overwritten for each such package during a rebuild and sent to the report screen as
     * "saveState" and to the sign screen as "state".
     */
    private int saveState;
    boolean isLoading = false;
    /**
     * Filled in onCreate with the same three status strings that the row switch in initLayout
     * recognises.
     */
    ArrayList<String> reportStatus;
    Bundle savedInstanceState;
    boolean showFinishButton;
    /**
     * Cleared during a rebuild as soon as any package has no event or has an unrecognised status.
     * Together with remove_full_report_restraint it decides whether the sign and finish buttons
     * can appear at all.
     */
    boolean allReported;
    /**
     * Set during a rebuild when a package has no event, or when its signature count is below the
     * minimum for its status. While set, the finish button stays hidden.
     */
    boolean needSigned;
    /**
     * Session flag. When true, the sign and finish buttons may appear before every package is
     * reported, as long as at least one package has a recognised status.
     */
    boolean remove_full_report_restraint;
    /**
     * Shows the loading layout and seeds the status list, then hands off to initLayout, which
     * replaces the content view straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading);
        this.savedInstanceState = savedInstanceState;
        reportStatus = new ArrayList<>();

        reportStatus.add("OK");
        reportStatus.add("PARTIAL");
        reportStatus.add("ERROR");

        showFinishButton = false;

        initLayout(savedInstanceState);
    }

    /**
     * Reads the itinerary from the intent, builds the whole screen, and only then restores or
     * initialises the per-screen state. If the intent has no itinerary, the activity closes before
     * anything reads it.
     */
    private void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.layout_delivery);
        itineraryId = getIntent().getStringExtra("itineraryId");
        itinerary = getIntent().getParcelableExtra("itineraryItem");
        // setToolbar and the row builder both dereference the itinerary, so returning here
        // prevents a crash on a bad launch.
        if (itinerary == null) {
            Util.log("POPUP", "Itinerary is null");
            finish();
            return;
        }
        setToolbar();
        initLayout(itinerary);
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt("currentState");
            arrivalTime = savedInstanceState.getLong("arrivalTime");
            isConfirming = savedInstanceState.getBoolean("isConfirming");
            showFinishButton =savedInstanceState.getBoolean("showFinishButton");
            // Cleared so the bundle kept from onCreate is not applied a second time.
            this.savedInstanceState = null;
        } else {
            currentState = 0;
            isConfirming = false;
            showFinishButton = false;
            // Only a fresh start stamps the arrival time. A recreated screen keeps the time it
            // first recorded.
            arrivalTime = System.currentTimeMillis();
        }
    }

    /**
     * Saves the restorable fields and the itinerary itself under "itinerary", a different key from
     * the intent's "itineraryItem".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentState", currentState);
        outState.putLong("arrivalTime", arrivalTime);
        outState.putBoolean("isConfirming", isConfirming);
        outState.putBoolean("showFinishButton", showFinishButton);
        outState.putParcelable("itinerary", itinerary);
    }

    /**
     * Runs after onCreate has already built rows from the intent's itinerary. It swaps in the
     * saved itinerary and reattaches each package's latest event and signature paths, the same way
     * the row builder does. The rows themselves are not rebuilt here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        itinerary = savedInstanceState.getParcelable("itinerary");
        showFinishButton = savedInstanceState.getBoolean("showFinishButton");
        DeliveryEvent last;
        LlegandoDataSource db = LlegandoDataSource.getInstance(this);
        db.open();
        // Packages with no stored event keep whatever event they already carried.
        for(ItineraryPackage i : itinerary.packages) {
            last = db.getDeliveryEvent(""+i.itinerary_item_id, true);
            if(last!=null) {
                String itinerary_item_id = String.valueOf(i.itinerary_item_id);
                Util.log("SIGNATURES", "itinerary item id for num signatures search: " + itinerary_item_id);
                last.signaturePaths = db.getSignatureDeliveryEventPaths(itinerary_item_id);
                i.setLastDeliveryEvent(last);
            }
        }
        db.close();
    }

    /**
     * One listener serves the toolbar back button, the per-row status and edit buttons, and the
     * finish and sign buttons. Every case except back, finish and sign sets currentState, and then
     * opens the report screen for the package stored in the tapped view's tag.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public synchronized void onClick(View v) {
            Util.log("**SIGNATURES***", "clicked");
            boolean state_changed = false;
            switch (v.getId()) {
                case R.id.toolbar_back:
                    onBackPressed();
                    break;
                // Edit buttons are given this button's id when a package was reported OK, so
                // tapping edit lands here and reopens the report as a success.
                case R.id.button_success:
                    isConfirming = true;
                    currentState = 1;
                    state_changed = true;
                    break;
                case R.id.button_partial:
                    currentState = 4;
                    state_changed = true;
                    break;
                case R.id.button_failure:
                    currentState = 2;
                    state_changed = true;
                    break;

                case R.id.delivery_finish_stop:
                    show_finish_stop_dialog();
                    break;
                case R.id.delivery_sign:
                    // The tag is the package chosen in initLayout as "pack". It can be null when
                    // the first row has no recognised status.
                    updateUISign(itinerary,(ItineraryPackage)v.getTag());
                    break;
            }

            // Only the three status cases reach this point, and their views always carry the row's
            // package as a tag.
            if(state_changed){
                updateUIState(currentState, itinerary,(ItineraryPackage)v.getTag());
            }
        }
    };

    /**
     * Requires itinerary to be non-null, because the title comes from it.
     */
    private void setToolbar()
    {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Toolbar title and back button
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(itinerary.title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar title is blanked so only the custom toolbar_title text shows.
            actionBar.setTitle("");
        }

        Style.backgroundPrimary(toolbar, sessionData);

        View backButton = findViewById(R.id.toolbar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(clickListener);
    }

    /**
     * Rebuilds every row and button state from scratch. It is called at start, after a quick
     * success, and after results return from the report or sign screens. It relies on sessionData
     * for limits, labels and colours.
     */
    private void initLayout(ItineraryItemNew itineraryItem) {
        // Each flag turns true if any package has a non-empty value in that load column, and the
        // header and columns follow the flags. For example, if only load1 is present, the load0
        // placeholder and the load and load2 headers are hidden, and only HEADER_LOADER1 shows.
        boolean loader = false,loader1 = false,loader2 = false;
        if (itineraryItem == null) return;

        TextView subtitle = findViewById(R.id.itinerary_address);
        TextView contact_name = findViewById(R.id.contact_name);

        if (itineraryItem.subtitle != null && !itineraryItem.subtitle.isEmpty()) {
            subtitle.setText(itineraryItem.subtitle);
        }
        if (itineraryItem.contact_name != null && !itineraryItem.contact_name.isEmpty()) {
            contact_name.setText(itineraryItem.contact_name);
        }
        String load,load1,load2;

        for (ItineraryPackage ip : itineraryItem.packages ){
            load  = ip.getLoad();
            load1 = ip.getLoad1();
            load2 = ip.getLoad2();

            if(load != null && !load.isEmpty()){
                loader = true;
            }
            if(load1 != null && !load1.isEmpty()){
                loader1 = true;
            }

            if(load2 != null && !load2.isEmpty()){
                loader2 = true;
            }
        }

        TextView documentHeader = findViewById(R.id.header_text);
        documentHeader.setTextSize(14);
        documentHeader.setTextColor(Color.WHITE);

        TextView load0H = findViewById(R.id.load0);
        TextView loadH = findViewById(R.id.load);
        TextView load1H = findViewById(R.id.load1);
        TextView load2H = findViewById(R.id.load2);

        // The load0 header is a placeholder shown only when no package has any load value.
        if(!loader&&!loader1&&!loader2){
            load0H.setVisibility(View.VISIBLE);
            load0H.setTextColor(Color.WHITE);
            load0H.setTextSize(14);
        }else{
            load0H.setVisibility(View.GONE);

            if(!loader){
                loadH.setVisibility(View.GONE);
            }else{
                loadH.setText(sessionData.getString("HEADER_LOADER"));
                loadH.setVisibility(View.VISIBLE);
                loadH.setTextColor(Color.WHITE);
                loadH.setTextSize(14);
            }
            if(!loader1){
                load1H.setVisibility(View.GONE);
            }else{
                load1H.setText(sessionData.getString("HEADER_LOADER1"));
                load1H.setVisibility(View.VISIBLE);
                load1H.setTextColor(Color.WHITE);
                load1H.setTextSize(14);
            }
            if(!loader2){
                load2H.setVisibility(View.GONE);
            }else{
                load2H.setText(sessionData.getString("HEADER_LOADER2"));
                load2H.setVisibility(View.VISIBLE);
                load2H.setTextColor(Color.WHITE);
                load2H.setTextSize(14);
            }
        }

        LinearLayout summary = findViewById(R.id.itinerary_summary);
        LinearLayout summaryBody = findViewById(R.id.itinerary_summary_body);

        Button btnfinish = findViewById(R.id.delivery_finish_stop);
        // The button backgrounds must be GradientDrawables; any other drawable type makes these
        // casts throw ClassCastException.
        GradientDrawable finishBackground = (GradientDrawable) btnfinish.getBackground();
        Style.drawablePrimary(finishBackground, sessionData);

        Button btnSign = findViewById(R.id.delivery_sign);
        GradientDrawable signBackground = (GradientDrawable) btnSign.getBackground();
        Style.drawablePrimary(signBackground, sessionData);


        // Cleared first so that repeated rebuilds do not stack duplicate rows.
        summaryBody.removeAllViews();

        DeliveryEvent last;
        LlegandoDataSource db = LlegandoDataSource.getInstance(this);
        db.open();

        // Attaches each package's latest event and signature paths. It reads the itinerary field,
        // which is the object every caller in this class passes in.
        for(ItineraryPackage i : itinerary.packages){
            last = db.getDeliveryEvent(""+i.itinerary_item_id,true);
            if(last!=null) {
                String itinerary_item_id = String.valueOf(i.itinerary_item_id);
                last.signaturePaths = db.getSignatureDeliveryEventPaths(itinerary_item_id);
                i.setLastDeliveryEvent(last);
            }

        }

        db.close();

        // Both flags are reset on every rebuild and then recomputed from the rows below.
        allReported=true;
        needSigned =false;

        int min_photos_on_success = sessionData.getInt("MIN_PHOTOS_ON_SUCCESS");
        int min_signatures_on_success= sessionData.getInt("MIN_SIGNATURES_ON_SUCCESS");
        int max_signatures_on_success = sessionData.getInt("MAX_SIGNATURES_ON_SUCCESS");
        int min_signatures_on_partial= sessionData.getInt("MIN_SIGNATURES_ON_PARTIAL");
        int max_signatures_on_partial = sessionData.getInt("MAX_SIGNATURES_ON_PARTIAL");
        int min_signatures_on_failure= sessionData.getInt("MIN_SIGNATURES_ON_FAILURE");
        int max_signatures_on_failure = sessionData.getInt("MAX_SIGNATURES_ON_FAILURE");
        Util.log("SIGNATURES710", "min_signatures_success: "+min_signatures_on_success);
        Util.log("SIGNATURES710", "max_signatures_success: "+max_signatures_on_success);
        Util.log("SIGNATURES710", "min_signatures_partial: "+min_signatures_on_partial);
        Util.log("SIGNATURES710", "max_signatures_partial: "+max_signatures_on_partial);
        Util.log("SIGNATURES710", "min_signatures_failure: "+min_signatures_on_failure);
        Util.log("SIGNATURES710", "max_signatures_failure: "+max_signatures_on_failure);
        boolean partial_event = sessionData.getBool("SHOW_PARTIAL_SUCCESS");
        boolean success_event = sessionData.haveSuccessReasons();
        // True when any status allows signatures. Because each status branch below ORs in this
        // flag, a status's minimum is enforced whenever any status allows signatures. For example,
        // with max failure 2, max success 0 and min success 1, an OK package with 0 signatures
        // still sets needSigned.
        boolean signatures_on = max_signatures_on_success>0 || max_signatures_on_partial>0 || max_signatures_on_failure>0;
        remove_full_report_restraint = sessionData.getBool("REMOVE_FULL_REPORT_RESTRAINT");
        // Stays true while every package so far has a known report status
        boolean allReportedSoFar = true;
        // Counts packages with a recognised status. With the report restraint removed, at least
        // one such package is needed before the buttons can show.
        int itemCount = 0;
        // Ends up as the last package of the leading run of packages that all have a recognised
        // status. For rows A=OK, B=no event, C=OK, it is A.
        ItineraryPackage pack = null;

        Util.log("***EVENT***",  "partial event: "+partial_event);
        Util.log("***EVENT***",  "success event: "+success_event);
        Style.backgroundPrimary(findViewById(R.id.documents_header), getSessionData(this));

        // Turns true once any reported package falls under the signature checks, and this makes
        // the overall sign button appear.
        boolean isStop = false;
        for(ItineraryPackage itineraryPackage : itineraryItem.packages) {
            // Items that are not of type STOP add no rows and leave every flag untouched.
            // allReported stays true and needSigned stays false, so only the finish button ends up
            // visible.
            if (!itineraryItem.item_type.equalsIgnoreCase("STOP")) {
                continue;
            }
            // Inflated against summary for its layout params but not attached; it is added to
            // summaryBody instead.
            View item = getLayoutInflater().inflate(R.layout.itinerary_package_row, summary, false);
            item.setPadding(0, 10, 0, 10);
            TextView tv = item.findViewById(R.id.col1);
            tv.setText(itineraryPackage.getDocument_id());
            tv.setVisibility(View.VISIBLE);
            tv.setTextSize(14);

            tv = item.findViewById(R.id.col2);
            tv.setText(itineraryPackage.getLoad());
            tv.setVisibility(View.VISIBLE);
            tv.setTextSize(14);

            tv = item.findViewById(R.id.col3);
            if (loader1) {
                tv.setText(itineraryPackage.getLoad1());
                tv.setTextSize(14);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

            tv = item.findViewById(R.id.col4);
            if (loader2) {
                tv.setText(itineraryPackage.getLoad2());
                tv.setTextSize(14);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }

            ImageButton edit = item.findViewById(R.id.button_edit);
            ImageButton sign = item.findViewById(R.id.button_signed);

            summaryBody.addView(item);
            LinearLayout buttons = item.findViewById(R.id.item_package_buttons);
            buttons.setVisibility(View.VISIBLE);

            Button success = buttons.findViewById(R.id.button_success);
            Button partial = buttons.findViewById(R.id.button_partial);
            Button failure = buttons.findViewById(R.id.button_failure);
            success.setTag(itineraryPackage);
            partial.setTag(itineraryPackage);
            failure.setTag(itineraryPackage);
            edit.setTag(itineraryPackage);

            // A success tap goes to the report screen when photos or success reasons are required.
            // Otherwise it saves an OK event directly through SetSuccess.
            if(min_photos_on_success > 0 || success_event){
                success.setOnClickListener(clickListener);
            }else {
                // Set event to database
                success.setOnClickListener(v -> {
                    SetSuccess((ItineraryPackage)v.getTag());
                });
            }
            partial.setOnClickListener(clickListener);
            // The partial button shows only when the session enables SHOW_PARTIAL_SUCCESS.
            partial.setVisibility(partial_event? View.VISIBLE:View.GONE);

            failure.setOnClickListener(clickListener);

            DeliveryEvent lastEvent = itineraryPackage.getLastDeliveryEvent();

            if(lastEvent != null){
                // Assumes signaturePaths is set. It was filled from the database when this event
                // was attached above.
                int num_signatures = lastEvent.signaturePaths.size();
                Util.log("***SIGNATURES***", "num_signatures: "+num_signatures);
                // Each recognised status highlights its own button, lets the edit button reopen
                // that report, records saveState, and checks the signature count against that
                // status's minimum.
                switch (lastEvent.status){
                    case "OK":
                        Util.log("STATE:","SUCCESS");
                        success.setBackground(getResources().getDrawable(R.drawable.button_rounded_success));
                        saveState = 1;
                        if(min_photos_on_success>=0 || success_event) {
                            edit.setId(success.getId());
                            edit.setOnClickListener(clickListener);
                            edit.setVisibility(View.VISIBLE);
                        }
                        if (max_signatures_on_success>0 || signatures_on) {
                            if (min_signatures_on_success<=num_signatures) {
                                sign.setVisibility(View.VISIBLE);
                            } else {
                                needSigned = true;
                            }
                            isStop = true;
                        }
                        itemCount+=1;
                        break;
                    case "PARTIAL":
                        itemCount += 1;
                        Util.log("STATE:","PARTIAL");
                        partial.setBackground(getResources().getDrawable(R.drawable.button_rounded_partial));
                        edit.setId(partial.getId());
                        edit.setOnClickListener(clickListener);
                        edit.setVisibility(View.VISIBLE);
                        saveState = 4;
                        if (max_signatures_on_partial>0 || signatures_on) {
                            if (min_signatures_on_partial<=num_signatures) {
                                sign.setVisibility(View.VISIBLE);
                            } else {
                                needSigned = true;
                            }
                            isStop = true;
                        }
                        break;
                    case "ERROR":
                        itemCount += 1;
                        Util.log("SIGNATURES710:","FAILURE");
                        failure.setBackground(getResources().getDrawable(R.drawable.button_rounded_failure));
                        edit.setId(failure.getId());
                        edit.setOnClickListener(clickListener);
                        edit.setVisibility(View.VISIBLE);
                        saveState = 2;
                        if (max_signatures_on_failure>0 || signatures_on) {
                            if (min_signatures_on_failure<=num_signatures) {
                                sign.setVisibility(View.VISIBLE);
                            } else {
                                needSigned = true;
                            }
                            isStop = true;
                        }
                        break;
                    // A status other than OK, PARTIAL or ERROR counts as not reported and is left
                    // out of itemCount.
                    default:
                        allReported=false;
                        if(allReportedSoFar) {
                            allReportedSoFar = false;
                        }
                        break;
                }
            }else{
                allReported=false;
                needSigned = true;
                if(allReportedSoFar) {
                    allReportedSoFar = false;
                }
                Util.log("***SIGNATURES***", "no las event ");
            }
            if(allReportedSoFar)
            {
                pack = itineraryPackage;
            }
        }
        // Without the report restraint removed, any unreported package hides both buttons. With it
        // removed, they are hidden only when nothing is reported. For example, 2 of 3 packages
        // reported passes only when REMOVE_FULL_REPORT_RESTRAINT is true.
        if (!allReported && (!remove_full_report_restraint || itemCount == 0)) {
            btnfinish.setVisibility(View.GONE);
            btnSign.setVisibility(View.GONE);
            return;
        }

        if (isStop) {
            btnSign.setTag(pack);
            btnSign.setOnClickListener(clickListener);
            btnSign.setVisibility(View.VISIBLE);
        }

        // The finish button appears, coloured as success, only when no row is short of signatures.
        if(!needSigned)
        {
            btnfinish.setOnClickListener(clickListener);
            btnfinish.setVisibility(View.VISIBLE);
            finishBackground.setColor(ContextCompat.getColor(this, R.color.button_success));
        }else{
            btnfinish.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the report screen with the current state and the last saveState. Its result comes back
     * through the non-signature branch of onActivityResult.
     */
    private void updateUIState(int state, ItineraryItemNew itinerary, ItineraryPackage ip) {
        Intent intent = new Intent(DeliveryActivity.this ,  ReportActivity.class);
        intent.putExtra("itineraryId", itineraryId);
        intent.putExtra("itineraryItem", itinerary);
        intent.putExtra("package", ip);
        intent.putExtra("state", state);
        intent.putExtra("saveState",saveState);
        startActivityForResult(intent, 11103);
    }

    /**
     * Opens the signing screen. Its result is matched by request code 11106 in onActivityResult.
     */
    private void updateUISign(ItineraryItemNew itinerary, ItineraryPackage ip) {
        Util.log("**SIGNATURES710", "current state: "+saveState);
        Intent intent = new Intent(DeliveryActivity.this ,  SignActivity.class);
        intent.putExtra("itineraryId", itineraryId);
        intent.putExtra("itineraryItem", itinerary);
        intent.putExtra("package", ip);
        intent.putExtra("state",saveState);
        startActivityForResult(intent, 11106);
    }

    /**
     * Marks the last event of each package as sent, using the current time and last known location
     * read separately for each package. Packages with no event are skipped. It then returns the
     * itinerary with RESULT_OK.
     */
    private void finish_stop(){
        LlegandoDataSource db = LlegandoDataSource.getInstance(this);
        db.open();
        for(ItineraryPackage i : itinerary.getPackages()) {
            DeliveryEvent last = i.getLastDeliveryEvent();
            if(last!=null) {
                String date = Util.dateFormater(System.currentTimeMillis());
                String location = Util.getLastLocation(DeliveryActivity.this);
                db.updateDeliveryEventsSendStatus(last.id, last.photosPaths, true, date, location);
            }
        }
        db.close();
        Intent data = new Intent();
        data.putExtra("itinerary", itinerary);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Asks for confirmation before finish_stop. Because the dialog is cancelable, back or a tap
     * outside it dismisses it just as "No" does.
     */
    private void show_finish_stop_dialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getResources().getString(R.string.finish_stop));
        ad.setMessage("Desea finalizar esta Parada?");
        ad.setCancelable(true);
        ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish_stop();
            }
        });
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Reads the last known location, a JSON string carrying time_captured_epoch, and saves an OK
     * event either at once or after the user confirms.
     */
    private void SetSuccess(ItineraryPackage ip){
        String location = Util.getLastLocation(DeliveryActivity.this);
        try {
            JSONObject loc = new JSONObject(location);
            // With a stale fix, the location service is restarted and the user is asked to
            // confirm. On confirm, the event is still saved with the location string read before
            // the restart. A missing or malformed location leaves the event unsaved and says so.
            if(!Util.isRefresh(loc.getLong("time_captured_epoch"))){
                Util.stopLocationService(this);
                Util.activateLocationService(this);
                Util.showConfimration(this,getString(R.string.popup_title),
                        getString(R.string.updating_last_location),(dialog,which)->{
                            SetEventToDB(ip,location);
                        },true);
            } else{
                SetEventToDB(ip,location);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Util.showPopUp(this, getString(R.string.popup_title), getString(R.string.gps_no_last_location));
        }
    }

    /**
     * Saves an OK status for the package. A new event uses arrivalTime for both of its dates. An
     * existing event keeps its reason, comment and photos, and gets the new location, demand
     * details and date. The event is then read back so the row gets the stored record.
     */
    private void SetEventToDB(ItineraryPackage ip, String location){
        LlegandoDataSource db = LlegandoDataSource.getInstance(this);
        db.open();
        Util.log("EVET", "itinerary_item_id success: "+ip.itinerary_item_id);
        String date = Util.dateFormater(arrivalTime);
        DeliveryEvent event = db.getDeliveryEvent(""+ip.itinerary_item_id,true);
        String demand_details_string = null;
        // Demand details are stored only when the package has at least one entry; otherwise null
        // is passed.
        if(ip.demand_details != null && ip.demand_details.length > 0) {
            demand_details_string = Util.createDemandDetailsString(ip.demand_details);
        }
        if(event == null){
            db.insertDeliveryEvents(""+ip.itinerary_item_id, date, "OK",  null, "", location, demand_details_string,date, ip.contact_name, ip.contact_national_nid, new ArrayList<String>(), false);
        } else {
            db.updateDeliveryEvents(event.id, "OK", event.reason, event.comment, location, demand_details_string, date, event.photosPaths, event.photosPaths);
        }
        event = db.getDeliveryEvent(""+ip.itinerary_item_id, true);
        db.close();
        // If the read-back finds nothing, the rows are left unchanged and an error popup is shown.
        if(event != null) {
            ip.setLastDeliveryEvent(event);
            UpdateLayout(ip);
        } else {
            Util.showPopUp(this, "Error", getResources().getString(R.string.error_evet));
        }
    }

    /**
     * The package passed in may be a separate copy, for example one returned from the report
     * screen. Its event is copied onto every package in the itinerary with the same item id, and
     * then all rows are rebuilt.
     */
    private void UpdateLayout(ItineraryPackage ip){
        for(ItineraryPackage i : itinerary.packages){
            if(i.itinerary_item_id == ip.itinerary_item_id){
                i.setLastDeliveryEvent(ip.getLastDeliveryEvent());
            }
        }
        initLayout(itinerary);
    }

    /**
     * Request code 11106 is the signing screen, and it rebuilds only on RESULT_OK. Any other
     * request, such as a report, merges the returned package whenever data is present, whatever
     * the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 11106)
        {
            if(resultCode == RESULT_OK) {
                initLayout(itinerary);
            }
            return;
        }

        if (data != null) {
            showFinishButton = true;
            UpdateLayout(data.getParcelableExtra("package"));
        }
    }

    /**
     * Returns the itinerary, including any events attached here, with RESULT_CANCELED so the
     * caller can still refresh.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("itinerary", itinerary);
        setResult(RESULT_CANCELED, data);
        finish();
        super.onBackPressed();
    }
}
