/*
 * Lets the user report an itinerary stop as postponed, attaching camera photos and an optional
 * comment, with the allowed photo count read from the session. onCreate reads the stop from the
 * intent and builds the screen. Photos of a stored POSTPONED event are reloaded, and photos of any
 * other stored event are queued for deletion. Each new photo goes from the camera intent through
 * onActivityResult and processResult (city lookup) to makePhoto, which stamps the file off the UI
 * thread and swaps a spinner for a thumbnail; validatePhotos re-gates the submit button after each
 * change. Submitting writes POSTPONED events to the local database and returns the stop to the
 * caller, while back press deletes only photos taken on this screen.
 */
package com.brilemex.llegando.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.database.LlegandoDataSource;
import com.brilemex.llegando.network.GetCityRequest;
import com.brilemex.llegando.network.HttpRequestListener;
import com.brilemex.llegando.util.CircleTransform;
import com.brilemex.llegando.util.FileHelper;
import com.brilemex.llegando.util.ImageDialogFragment;
import com.brilemex.llegando.util.ImageHelper;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBackLaterActivity extends BaseActivity {

    /**
     * Starts disabled; only SubmitEnable, called from validatePhotos, turns it on, hides it or
     * shows it.
     */
    private Button                submit;
    /**
     * Set at the end of onCreate and printed into every stamped photo, so all photos of one visit
     * carry the same time; the reloaded photos in initializeView are not stamped and never read
     * it.
     */
    private long                  arrivalTime;
    /**
     * Absolute path of the file last handed to the camera; onActivityResult reads it back, since
     * the capture result itself does not carry the path.
     */
    private String                currentPhotoPath;
    /**
     * Static, so every instance shares them, and onCreate replaces both lists. photosPaths lists
     * the photos in the same order as the views in images_wrapper, and the photo listeners look
     * paths up by child index. removedFiles queues paths whose files are deleted on submit or
     * back.
     */
    private static ArrayList<String> photosPaths, removedFiles;
    /**
     * min_photos and max_photos are session limits for postponed reports; padding is the margin
     * dimension in pixels, used around every spinner and thumbnail.
     */
    private int                   min_photos, max_photos, padding;
    private ItineraryItemNew      itinerary;
    private HorizontalScrollView  horizontalScrollView;
    /**
     * Becomes the first part of each new photo's file name.
     */
    private String                itineraryId;
    private Context               context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context          = this;
        // Both extras are required: setToolbar, initializeView and the photo listeners read
        // itinerary without null checks.
        itineraryId      = getIntent().getStringExtra("itineraryId");
        itinerary        = getIntent().getParcelableExtra("itineraryItem");
        // Fresh lists on each create, so photos of an earlier instance are not counted here.
        photosPaths      = new ArrayList<>();
        removedFiles     = new ArrayList<>();

        // setToolbar reads itinerary.title, and initializeView reads the session limits through
        // context and reloads photos with padding, so the extras, context and padding must be set
        // before these calls.
        padding       = (int) getResources().getDimension(R.dimen.margin);
        setToolbar();
        initializeView();
        // Recorded after the view is built; makePhoto only reads it later, when a new photo is
        // stamped.
        arrivalTime   = System.currentTimeMillis();

    }

    private void initializeView() {
        LinearLayout linearLayout        = findViewById(R.id.view_delivery_partial);

        TextView report_status_title = linearLayout.findViewById(R.id.report_status_title);
        submit   = findViewById(R.id.delivery_submit);
        // Disabled until validatePhotos, the last step of this method, has counted the reloaded
        // photos.
        submit.setEnabled(false);
        submit.setClickable(false);
        Style.drawablePrimary((GradientDrawable) submit.getBackground(), sessionData);
        Spinner delivery_spinner_partial = linearLayout.findViewById(R.id.delivery_spinner_partial);
        delivery_spinner_partial.setVisibility(View.GONE);


        // The postponed-report limits come from the session; validatePhotos and addPhotoListener
        // compare photosPaths.size() against them.
        min_photos = getSessionData(context).getInt("MIN_PHOTOS_ON_POSTPONED");
        max_photos = getSessionData(context).getInt("MAX_PHOTOS_ON_POSTPONED");

        report_status_title.setText(getResources().getString(R.string.delivery_postponed));
        linearLayout.setVisibility(View.VISIBLE);

        horizontalScrollView = findViewById(R.id.images_scroll_view);

        ImageView img = findViewById(R.id.itinerary_imageView);
        // The avatar loads and becomes tappable only when the view exists and the stop has a
        // non-empty image URL.
        if ( img!=null && itinerary.contact_image != null && itinerary.contact_image.length() > 0)
        {
            Picasso.with(this).load(itinerary.contact_image).transform(new CircleTransform()).into(img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImageDialogFragment().show(getFragmentManager(), "PREVIEW",itinerary.contact_image);
                }
            });
        }
        submit.setText(getResources().getString(R.string.update_report));

        // Only the first package's last event decides. If it is POSTPONED, its photos are reloaded
        // through loadPhoto and count toward the limits. Otherwise its photos are queued in
        // removedFiles and deleted on submit or on back.
        if(itinerary.packages.size()>0) {
            DeliveryEvent deliveryEvent = itinerary.packages.get(0).getLastDeliveryEvent();
            if (deliveryEvent != null)
                if ("POSTPONED".equals(deliveryEvent.status)) {
                    if (deliveryEvent.photosPaths != null)
                        for (String photoPath : deliveryEvent.photosPaths)
                            loadPhoto(photoPath);
                } else {
                    if (deliveryEvent.photosPaths != null)
                        for (String photoPath : deliveryEvent.photosPaths)
                            removedFiles.add(photoPath);
                }
        }
        // The package table is filled before validatePhotos sets the button state, so the screen
        // is complete when the button appears.
        fillDeliveryInfo(itinerary);
        validatePhotos();

    }
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // The stop title goes into the custom toolbar TextView.
        toolbarTitle.setText(itinerary.title);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The ActionBar title is blanked so that only the custom title shows.
            actionBar.setTitle("");
        }

        Style.backgroundPrimary(toolbar, sessionData);
        View backButton = findViewById(R.id.toolbar_back);
        backButton.setVisibility(View.VISIBLE);
        // Back goes through onBackPressed, so the toolbar arrow runs the same photo cleanup as the
        // system back key.
        backButton.setOnClickListener(backListener);


        ImageButton itineraryAddImage = findViewById(R.id.toolbar_add_image);
        itineraryAddImage.setOnClickListener(addPhotoListener);
        itineraryAddImage.setVisibility(View.VISIBLE);

    }

    public View.OnClickListener addPhotoListener = new View.OnClickListener() {
        // The camera opens only while the count is below max_photos. With max 3 and 2 photos it
        // opens; with 3 photos the error popup shows instead. Exceptions are only logged: with no
        // packages, get(0) throws IndexOutOfBoundsException and nothing opens.
        public synchronized void onClick(View v) {
            Context context = ReportBackLaterActivity.this;
            Util.log("<LLEGANDO>   2","POSTPONED MAX PHOTOS: "+ max_photos+", photosPaths.size(): "+ photosPaths.size());
            if(max_photos > photosPaths.size()) {
                try {
                    // The name combines itineraryId, the first package's item id and a postponed
                    // suffix; FileHelper.createImageFile turns it into the file.
                    String fileName = itineraryId + "_" + itinerary.packages.get(0).itinerary_item_id +"_postponed";
                    openCameraIntent(context,fileName);
                } catch (Exception ex) {
                    Util.log("<LLEGANDO>   ", "Error: "+ex.getMessage());
                }
            } else {
                Util.showPopUp(context,"Error", getResources().getString(R.string.error_max_images,max_photos));
            }
        }
    };

    private View.OnClickListener onClickPhotoListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Dialog dialog = new Dialog(ReportBackLaterActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.photo_preview);

            Button close        = dialog.findViewById(R.id.btnIvClose);
            View delete         = dialog.findViewById(R.id.btnIvDelete);
            final ImageView iv  = dialog.findViewById(R.id.iv_preview_image);
            // The tapped thumbnail's index in images_wrapper is used as its index in photosPaths.
            // This holds because both get entries in the same order, and makePhoto puts each image
            // in its spinner's slot.
            final LinearLayout parent = (LinearLayout) v.getParent();
            final int index = parent.indexOfChild(v);

            // The preview loads the file at up to 1024, larger than the 100 used for the
            // thumbnail.
            ImageHelper.grabImage(photosPaths.get(index),iv,1024);

            close.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }
            );

            delete.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // When the last thumbnail is deleted, the empty-state text comes back
                            // and the strip is hidden.
                            if(parent.getChildCount()== 1) {
                                TextView textView = findViewById(R.id.no_images_text);
                                textView.setVisibility(View.VISIBLE);

                                HorizontalScrollView imagesScrollView = findViewById(R.id.images_scroll_view);
                                imagesScrollView.setVisibility(View.GONE);
                            }
                            // The path is queued before it leaves photosPaths, and both use the
                            // same index. The file itself stays on disk until submit or back runs
                            // deleteRemovedPhotos.
                            removedFiles.add(photosPaths.get(index));
                            photosPaths.remove(index);
                            parent.removeViewAt(index);
                            dialog.dismiss();
                            // The count just dropped, so the button and alert are re-evaluated.
                            // Going under min_photos hides the submit button.
                            validatePhotos();
                        }
                    }
            );

            dialog.show();
        }
    };


    private void fillDeliveryInfo(ItineraryItemNew itinerary) {
        TextView itinerary_address = findViewById(R.id.itinerary_address);
        TextView contact_name = findViewById(R.id.contact_name);

        // With a null itinerary the address, contact and package table keep their layout contents.
        if (itinerary != null) {
            // flags accumulate over all packages
            boolean loaderNotEmpty = false,loader1NotEmpty=false,loader2NotEmpty=false;
            // Cleared once, so each package of the stop keeps its row.
            ((LinearLayout) findViewById(R.id.itinerary_summary_body)).removeAllViews();
            for (ItineraryPackage ip : itinerary.packages) {
                // Subtitle and contact name belong to the stop, not the package, so every
                // iteration writes the same value.
                if(itinerary.subtitle!= null && !itinerary.subtitle.isEmpty())
                    itinerary_address.setText(itinerary.subtitle);
                if(itinerary.contact_name!= null && !itinerary.contact_name.isEmpty())
                    contact_name.setText(itinerary.contact_name);

                String loaderValue = ip.getLoad();
                String loader1Value = ip.getLoad1();
                String loader2Value = ip.getLoad2();

                if (loaderValue != null && !loaderValue.isEmpty()) loaderNotEmpty = true;
                if (loader1Value != null && !loader1Value.isEmpty()) loader1NotEmpty = true;
                if (loader2Value != null && !loader2Value.isEmpty()) loader2NotEmpty = true;


                TextView load0 = findViewById(R.id.load0);
                TextView loader = findViewById(R.id.load);
                TextView loader1 = findViewById(R.id.load1);
                TextView loader2 = findViewById(R.id.load2);

                // The generic header load0 shows only while no package so far has a load or load1
                // value; a load2 value alone does not hide it. Because the flags only turn on, the
                // state after the last package reflects all packages.
                if (!loaderNotEmpty && !loader1NotEmpty) {
                    load0.setVisibility(View.VISIBLE);
                } else {
                    load0.setVisibility(View.GONE);
                    if (loaderNotEmpty) {
                        loader.setText(sessionData.getString("HEADER_LOADER"));
                        loader.setVisibility(View.VISIBLE);
                    } else {
                        loader.setVisibility(View.GONE);
                    }
                    if (loader1NotEmpty) {
                        loader1.setText(sessionData.getString("HEADER_LOADER1"));
                        loader1.setVisibility(View.VISIBLE);
                    } else {
                        loader1.setVisibility(View.GONE);
                    }
                    if (loader2NotEmpty) {
                        loader2.setText(sessionData.getString("HEADER_LOADER2"));
                        loader2.setVisibility(View.VISIBLE);
                    } else {
                        loader2.setVisibility(View.GONE);
                    }
                }


                LinearLayout parent = findViewById(R.id.itinerary_summary);
                LinearLayout body = findViewById(R.id.itinerary_summary_body);

                // Inflating against parent without attaching gives the row its layout params; it
                // is added to body below.
                View child = getLayoutInflater().inflate(R.layout.itinerary_package_row, parent, false);
                TextView col1 = child.findViewById(R.id.col1);
                col1.setText(ip.getDocument_id());
                col1.setVisibility(View.VISIBLE);
                TextView col2 = child.findViewById(R.id.col2);
                // col2 is always shown, even when the load is empty; col3 and col4 follow the
                // load1 and load2 flags.
                col2.setText(ip.getLoad());
                col2.setVisibility(View.VISIBLE);
                TextView col3 = child.findViewById(R.id.col3);
                if(loader1NotEmpty){
                    col3.setText(ip.getLoad1());
                    col3.setVisibility(View.VISIBLE);
                }else{
                    col3.setVisibility(View.GONE);

                }
                TextView col4 = child.findViewById(R.id.col4);
                if(loader2NotEmpty){
                    col4.setText(ip.getLoad2());
                    col4.setVisibility(View.VISIBLE);
                }else{
                    col4.setVisibility(View.GONE);
                }
                body.addView(child);
            }
        }
    }

    /**
     * The comment may be empty; saveAndExit stores it as typed.
     */
    public void submit(View view) {

        Util.log("<LLEGANDO>   ","Success reported: "+ itinerary.title);

        EditText comment     = findViewById(R.id.delivery_partial_comments);

        String comments      = comment.getText().toString();

        saveAndExit(comments, itinerary);
    }

    private void saveAndExit(final String comments, final ItineraryItemNew itinerary) {
        String lastLocationDataString = Util.getLastLocation(this);

        // An empty string means there is no stored fix: a popup is shown and nothing is saved.
        if (lastLocationDataString.isEmpty()) {
            Util.showPopUp( this, getString(R.string.popup_title), getString(R.string.gps_no_last_location));
            return;
        }
        try {
            final JSONObject lastLocationData = new JSONObject(lastLocationDataString);

            // For a fix that Util.isRefresh rejects, the location service is restarted and a
            // confirmation is shown. processEvent then runs from the dialog callback with the same
            // location string read above, not a new fix.
            if (!Util.isRefresh(lastLocationData.getLong("time_captured_epoch"))) {
                Util.stopLocationService(this);
                Util.activateLocationService(this);
                Util.showConfimration(this,
                        getString(R.string.popup_title),
                        getString(R.string.updating_last_location),
                        (dialog, which) -> processEvent(comments, itinerary, lastLocationDataString),
                        true);

            } else {
                processEvent(comments, itinerary, lastLocationDataString);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    private void processEvent(String comments, ItineraryItemNew itinerary, String lastLocationDataString){
        // arrived = 0 is written for every package below and goes back to the caller in the result
        // intent.
        itinerary.arrived = 0;
        // Runs before the events are written. With submitted true it also strips removed paths
        // from photosPaths, so the event stores only photos still in use.
        deleteRemovedPhotos(true);
        String date = Util.dateFormater(System.currentTimeMillis());
        // Only the first package's event carries the comment and photo list. With 3 packages, the
        // first event gets both and the other two get nulls.
        boolean set_comment = true;
        LlegandoDataSource llegandoDataSource = LlegandoDataSource.getInstance(this);
        llegandoDataSource.open();

        for (ItineraryPackage ip : itinerary.packages) {
            llegandoDataSource.updateItineraryItemArrived(ip.dbId , itinerary.arrived);
            // Every package's tracking state is set to 1 together with arrived.
            llegandoDataSource.updateItineraryItemTrackingState(ip.dbId, 1);

            if (!set_comment) {
                llegandoDataSource.insertDeliveryEvents("" + ip.itinerary_item_id, date, "POSTPONED", null, null, lastLocationDataString, null, date, ip.contact_name, ip.contact_national_nid, null,true);
            } else {
                llegandoDataSource.insertDeliveryEvents("" + ip.itinerary_item_id, date, "POSTPONED", null, comments, lastLocationDataString, null, date, ip.contact_name, ip.contact_national_nid, photosPaths,true);
                set_comment = false;
            }
        }

        // The pending-data service starts after the first set of events is written.
        Util.activatePendingDataService(this);

        // Each package then gets a second POSTPONED event with the final flag false, no comment
        // and no photos; insertDeliveryEvents decides what the flag selects.
        for (ItineraryPackage ip : itinerary.packages) {
            llegandoDataSource.insertDeliveryEvents("" + ip.itinerary_item_id, date, "POSTPONED", null, null, lastLocationDataString, null, date, ip.contact_name, ip.contact_national_nid, null,false);
        }

        llegandoDataSource.close();

        // Cleared after the database writes, so the paths passed to the first package's event
        // above are not lost.
        photosPaths.clear();

        Intent data = new Intent();
        // The updated itinerary goes back with RESULT_OK so the caller can refresh its copy.
        data.putExtra("itineraryItem", itinerary);
        setResult(RESULT_OK, data);
        finish();
    }

    private void deleteRemovedPhotos(boolean submitted) {
        // No-op if the list was never created.
        if(removedFiles == null)
            return;
        LlegandoDataSource llegandoDataSource = LlegandoDataSource.getInstance(this);
        llegandoDataSource.open();
        for (String photo : removedFiles){
            // On submit, each queued path loses its database photo record, its place in
            // photosPaths and its file. Otherwise only files no longer listed in photosPaths are
            // deleted, and the database is untouched.
            if(submitted){
                llegandoDataSource.deletePhotoPathReport(photo);
                photosPaths.remove(photo);
                FileHelper.removeFile(photo);
            }else if(!photosPaths.contains(photo)){
                FileHelper.removeFile(photo);
            }
        }
        llegandoDataSource.close();
    }
    public View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };


    private void openCameraIntent(final Context context, String photoName) {

        try{
            // Create the File where the photo should go
            File photoFile = FileHelper.createImageFile(this,photoName, ".jpg");

            if (photoFile != null) {
                // getUriForFile needs a FileProvider declared for this authority string; the
                // camera app writes through the returned content URI.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.routinguc.llegando.mobile.android.FileProvider",
                        photoFile);
                // Saved before launching, because the result intent only reports success.
                currentPhotoPath = photoFile.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The same request code is checked in onActivityResult to recognise this capture.
                startActivityForResult(intent, 11104);
            }

        }catch (Exception ex){
            Util.log("<LLEGANDO>   ", "Error: "+ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = this;
        if (requestCode == 11104) {
            if (resultCode == RESULT_OK) {
                // Copied into a final local so that the callbacks below keep this photo's path
                // even if currentPhotoPath changes.
                final String path = currentPhotoPath;
                // Without a location the photo can't be stamped, so it is dropped before it is
                // listed.
                String lastLocationDataString = Util.getLastLocation(context);
                if (lastLocationDataString.isEmpty()) {
                    FileHelper.removeFile(path);
                    Util.showPopUp( context, "Error", getResources().getString(R.string.gps_no_last_location));
                    validatePhotos();
                    return;
                }
                // The path is counted and a spinner is appended at once; the spinner holds the
                // thumbnail's slot while the city lookup and stamping run.
                photosPaths.add(path);
                final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
                progressBar.setPadding(padding,padding,padding,padding);
                final LinearLayout linearLayout = findViewById(R.id.images_wrapper);
                linearLayout.addView(progressBar);

                // The thumbnail uses the application context and shares onClickPhotoListener with
                // reloaded photos.
                final ImageView imageView = new ImageView(getApplicationContext());
                imageView.setPadding(padding,padding,padding,padding);
                imageView.setOnClickListener(onClickPhotoListener);


                horizontalScrollView.setVisibility(View.VISIBLE);

                final TextView noImagesText = findViewById(R.id.no_images_text);
                noImagesText.setVisibility(View.GONE);


                try {
                    final JSONObject lastLocationData = new JSONObject(lastLocationDataString);

                    // Same freshness rule as saveAndExit. The photo is stamped with the
                    // already-read location after the user confirms.
                    if (!Util.isRefresh(lastLocationData.getLong("time_captured_epoch"))) {
                        Util.stopLocationService(this);
                        Util.activateLocationService(this);
                        Util.showConfimration(this,
                                getString(R.string.popup_title),
                                getString(R.string.updating_last_location),
                                (dialog, which) -> {
                                    try{
                                        processResult(lastLocationData, path, linearLayout, progressBar, imageView);
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                },
                                true);

                    } else {
                        processResult(lastLocationData, path, linearLayout, progressBar, imageView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void processResult(JSONObject lastLocationData, String path, LinearLayout linearLayout, ProgressBar progressBar, ImageView imageView)throws JSONException{
        double latitude  = lastLocationData.getDouble("latitude");
        double longitude = lastLocationData.getDouble("longitude");

        // The pattern keeps at most three decimals and no forced integer digit. For example,
        // 19.43256 and -99.13321 give lat:19.433,lon:-99.133 followed by a space.
        DecimalFormat decimalFormat = new DecimalFormat(".###");

        final String location = "lat:"+ decimalFormat.format(latitude)+",lon:"+ decimalFormat.format(longitude)+" ";


        // The city comes from a network lookup. Success and error both lead to makePhoto and
        // validatePhotos, so the photo is stamped either way.
        GetCityRequest cityRequest = new GetCityRequest(context, latitude, longitude, new HttpRequestListener() {
            @Override
            public void onRequestComplete(String result, String extra) {
                String city= "";

                try {
                    // Only the city of the first entry in hits is used; a missing array, an empty
                    // array or a missing key leaves city empty.
                    JSONObject item = new JSONObject(result).getJSONArray("hits").getJSONObject(0);
                    city = item.getString("city");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                makePhoto(context, path, city, linearLayout, location, progressBar, imageView, true);
                validatePhotos();
            }

            @Override
            public void onError(String errorMessage, int code, String body) {
                // On a failed request the stamp starts with an empty city, followed by the
                // coordinates and time.
                makePhoto(context, path, "", linearLayout, location, progressBar, imageView, true);
                validatePhotos();
            }
        }, null);

        cityRequest.execute();
    }


    private void loadPhoto(String path) {
        // Reloaded photos take the same spinner-then-thumbnail path as new ones. With add_text
        // false, makePhoto leaves the file as it is and only loads the thumbnail.
        photosPaths.add(path);
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setPadding(padding, padding, padding,padding);
        LinearLayout linearLayout     = findViewById(R.id.images_wrapper);
        linearLayout.addView(progressBar);

        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setPadding(padding,padding,padding,padding);
        imageView.setOnClickListener(onClickPhotoListener);


        horizontalScrollView.setVisibility(View.VISIBLE);

        TextView  noImagesText        = findViewById(R.id.no_images_text);
        noImagesText.setVisibility(View.GONE);
        makePhoto(context, path, null, linearLayout, null, progressBar, imageView, false);
    }



    private void SubmitEnable(boolean visible){
        // One flag drives visibility, clickability and enabled together, so a disabled button is
        // also hidden.
        submit.setVisibility(visible ? View.VISIBLE: View.GONE);
        submit.setClickable(visible);
        submit.setEnabled(visible);
    }
    private void validatePhotos(){
        TextView alertImagesLoaded = findViewById(R.id.alert_images_loaded);
        alertImagesLoaded.setVisibility(View.GONE);

        int qty = 0;
        boolean err_images = false;
        String error_cad = "";
        // With limits 1 and 3: 2 photos enable the button and return before the alert is shown. 4
        // photos set the max error. 0 photos set the min error, which the no-images text below
        // then replaces.
        if( photosPaths != null){
            qty = photosPaths.size();
            if(qty < min_photos){
                error_cad = getResources().getString(R.string.error_min_images, min_photos);
                    err_images = true;
            }
            if(qty >  max_photos){
                error_cad = getResources().getString(R.string.error_max_images, max_photos);
                    err_images = true;
            }
            // If min_photos is 0, zero photos are in range and enable submit without any message.
            if(qty >= min_photos && qty <= max_photos){
                SubmitEnable(true);
                return;
            }
        }
        // This point is reached only when the count is out of range or the list is null, so the
        // no-images text applies only to the zero case.
        if ((photosPaths == null) || (qty == 0)){
            error_cad = getResources().getString(R.string.error_no_images);
        }
        // Every case that reaches here has err_images set or qty zero, so the button is hidden and
        // the alert shown.
        SubmitEnable(!(err_images | (qty==0)));
        if(err_images|(qty==0)) {
            alertImagesLoaded.setVisibility(View.VISIBLE);
        }

        alertImagesLoaded.setText(error_cad);
    }

    // Remove all images from the view and delete their files
    private void clearImages(){

        // The copy is taken before the list is emptied, because the files are deleted only after
        // the views are reset.
        final ArrayList<String> paths = new ArrayList<>(photosPaths);

        if(photosPaths != null)
            photosPaths.clear();

        LinearLayout linearLayout     = findViewById(R.id.images_wrapper);
        // Removes thumbnails and any spinners still waiting. Because of this, pending makePhoto
        // callbacks find their spinner detached and add nothing back.
        linearLayout.removeAllViews();
        final TextView noImagesText        = findViewById(R.id.no_images_text);
        noImagesText.setVisibility(View.VISIBLE);

        horizontalScrollView.setVisibility(View.GONE);
        // onBackPressed first takes the stored event's photos out of photosPaths, so only photos
        // taken here are deleted.
        FileHelper.removeFiles(paths);
    }

    private void makePhoto(final Context context, final String path, final String city, final LinearLayout linearLayout, final String location, final ProgressBar progressBar, final ImageView imageView, final boolean add_text){

        // Stamping and resizing read and write the image file, so they run on a worker thread;
        // only the view swap goes back to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                if(add_text)
                {
                    // The stamp reads city, then location, then the formatted arrivalTime. With an
                    // empty city it starts with a space.
                    String locationData = city + " " + location + Util.datetimeFormater(arrivalTime);
                    // The resize limit comes from the session key PHOTO_MAX_SIZE.
                    ImageHelper.addTextAndResizeImage(context, locationData, path, BaseActivity.getSessionData(context).getInt("PHOTO_MAX_SIZE"));
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (this) {
                            // The swap happens only while the spinner is still attached, so after
                            // clearImages has emptied the strip no image is added back. The image
                            // takes the spinner's place, so the strip keeps the order of photosPaths.
                            if(progressBar.getParent() != null) {
                                // The image is inserted at the spinner's index, so its position
                                // still matches photosPaths after out-of-order completions.
                                int place = linearLayout.indexOfChild(progressBar);
                                linearLayout.removeView(progressBar);
                                linearLayout.addView(imageView, place);
                            }
                        }
                        // The thumbnail is loaded at 100 into the view once the swap has been
                        // done.
                        ImageHelper.grabImage(path,imageView, 100);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed(){
        // Nothing was submitted, so the stored event keeps the photos that its records list.
        DeliveryEvent stored = itinerary.packages.size() > 0 ? itinerary.packages.get(0).getLastDeliveryEvent() : null;
        // Only the first package's last event counts as stored, the same event initializeView
        // reloaded from.
        if (stored != null && stored.photosPaths != null) {
            // Removing those paths from both lists keeps clearImages and deleteRemovedPhotos from
            // deleting files the stored event still lists.
            photosPaths.removeAll(stored.photosPaths);
            removedFiles.removeAll(stored.photosPaths);
        }
        // clearImages empties photosPaths first, so the call below deletes every other queued
        // file, because none is still in use.
        clearImages();
        // With submitted false, no database photo records are removed, so the stored event stays
        // as it was.
        deleteRemovedPhotos(false);
        // No result is set here, so the caller gets Android's default RESULT_CANCELED and its
        // itinerary is left unchanged.
        super.onBackPressed();
    }

}
