/*
 * Collects a delivery report for one itinerary package: a reason from a list set by the session, a
 * free comment, a strip of photos stamped with city, coordinates and time, and, when the package
 * has demand details, the delivered quantity of each item. The finished report is stored as a
 * delivery event in the local data source, and the updated package goes back to the caller.
 * onCreate reads the package and the requested state (1 success, 2 failure, 4 partial) from the
 * intent. It pre-fills the form from the last event when that event was already reported in the
 * same state. Camera results pass through a location check, a city lookup and a background
 * stamping thread before they join the strip. validatePhotos turns the submit button on only while
 * the photo count is within the session limits. Submitting needs a reason and a recent location,
 * writes or updates the event, deletes the photos the user removed and finishes with RESULT_OK;
 * going back discards unsaved photos instead.
 */
package com.brilemex.llegando.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.data.DeliveryEvent;
import com.brilemex.llegando.data.DemandDetail;
import com.brilemex.llegando.data.ItineraryDemandDetail;
import com.brilemex.llegando.data.ItineraryItemNew;
import com.brilemex.llegando.data.ItineraryPackage;
import com.brilemex.llegando.data.SpinnerAdapter;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity {
    /**
     * Paths of the photos in the strip, kept in the same order as the child views of
     * images_wrapper; onClickPhotoListener maps a tapped view's child index straight into this
     * list. Being static, the list is shared by every instance, so onCreate replaces it each time.
     */
    private static ArrayList<String> photosPaths;
    /**
     * Paths queued for deletion: photos the user deleted from the strip, and photos of an earlier
     * event saved in a different state. deleteRemovedPhotos processes them when the report is
     * submitted or the user goes back.
     */
    private static ArrayList<String> removedFiles;
    private ItineraryItemNew itinerary;
    private ItineraryPackage pack;
    /**
     * The package's last event, or null when that event's status is not OK, PARTIAL or ERROR; it
     * drives pre-filling and decides which photo files survive going back.
     */
    private DeliveryEvent currentEvent;
    private Button submit;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Photo count limits, inclusive at both ends; the failure limits are read first and replaced
     * by the success limits only in state 1.
     */
    private int max_photos, min_photos;
    /**
     * Set when the reason list for the current state is empty, so the spinner is hidden and submit
     * skips the reason check.
     */
    private boolean noNeedReasons = false;
    /**
     * Absolute path of the file last handed to the camera; onActivityResult reads it back once the
     * capture returns.
     */
    private String currentPhotoPath;
    /**
     * state is the report being made (1 success, 2 failure, 4 partial); saveState is compared with
     * it to decide whether the previous event's answers may be restored.
     */
    private int padding, state, saveState;
    private Context context;
    /**
     * Captured when onCreate finishes; it is stored as the arrival date and printed on every
     * stamped photo.
     */
    private long arrivalTime;
    /**
     * Tag of the view chosen in the spinner, written by spinnerSelectionListener and read by
     * submit.
     */
    private String itineraryId, reason;
    /**
     * True only when the last event exists and was already reported; onBackPressed then keeps the
     * photos in the strip.
     */
    private boolean isReport;
    /**
     * Edited quantities, one per entry of pack.demand_details at the same index; either parsed
     * from the restored event or created in fillDeliveryInfo, and serialized by processEvent.
     */
    private DemandDetail[] demandDetails;
    /**
     * Session switches that say whether a quantity may rise above or fall below the original;
     * isPlusEnabled and isMinusEnabled combine them with state.
     */
    private boolean allow_more_detail_editing_on_partial, allow_more_detail_editing_on_success,
            allow_less_detail_editing_on_partial, allow_less_detail_editing_on_success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        isReport = false;

        // Read the intent extras
        itineraryId = getIntent().getStringExtra("itineraryId");
        itinerary = getIntent().getParcelableExtra("itineraryItem");
        pack = getIntent().getParcelableExtra("package");
        // A missing extra defaults to 1, so the form opens as a success report.
        state = getIntent().getIntExtra("state", 1);
        saveState = getIntent().getIntExtra("saveState", 1);
        // Fresh lists so paths left by an earlier instance are neither shown nor deleted by this
        // one.
        photosPaths = new ArrayList<>();
        removedFiles = new ArrayList<>();
        // setToolbar reads itinerary.title, so it must come after the extras are read.
        setToolbar();
        // Reuse the last event only if it was already reported
        currentEvent = pack.getLastDeliveryEvent();
        if (currentEvent != null) {
            isReport = currentEvent.status.equalsIgnoreCase("OK") ||
                    currentEvent.status.equalsIgnoreCase("PARTIAL") ||
                    currentEvent.status.equalsIgnoreCase("ERROR");
            if (!isReport)
                currentEvent = null;
        }

        // Must come after state, saveState, the fresh photo lists and padding are set, because it
        // restores photos and validates against them.
        padding = (int) getResources().getDimension(R.dimen.margin);
        initializeView(currentEvent);

        // Taken after the view is built; the restored photos are loaded without stamping, so they
        // never use this value.
        arrivalTime = System.currentTimeMillis();
    }

    /**
     * Builds the form for the current state, restores the previous answers when allowed, and
     * leaves the submit button in the state validatePhotos decides. It needs state, saveState,
     * padding and the fresh photo lists to be set first.
     */
    private void initializeView(DeliveryEvent currentEvent) {
        LinearLayout view = findViewById(R.id.view_delivery_partial);
        TextView status_title = view.findViewById(R.id.report_status_title);
        submit = findViewById(R.id.delivery_submit);
        // Submit stays off until validatePhotos runs at the end of this method.
        submit.setEnabled(false);
        submit.setClickable(false);
        Style.drawablePrimary((GradientDrawable) submit.getBackground(), sessionData);

        Spinner spinner = view.findViewById(R.id.delivery_spinner_partial);
        SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_item);

        List<String> data = new ArrayList<>();
        // These failure limits also serve state 4; state 1 overwrites them below, and any other
        // state keeps them with an empty reason list.
        min_photos = getSessionData(context).getInt("MIN_PHOTOS_ON_FAILURE");
        max_photos = getSessionData(context).getInt("MAX_PHOTOS_ON_FAILURE");

        allow_more_detail_editing_on_success = getSessionData(context).getBool("ALLOW_MORE_DETAIL_EDITING_ON_SUCCESS");
        allow_less_detail_editing_on_success = getSessionData(context).getBool("ALLOW_LESS_DETAIL_EDITING_ON_SUCCESS");
        allow_more_detail_editing_on_partial = getSessionData(context).getBool("ALLOW_MORE_DETAIL_EDITING_ON_PARTIAL");
        allow_less_detail_editing_on_partial = getSessionData(context).getBool("ALLOW_LESS_DETAIL_EDITING_ON_PARTIAL");

        Util.log("<LLEGANDO>   2", "min_photos: " + min_photos + ", max_photos: " + max_photos);
        switch (state) {
            case 2: // failure
                status_title.setText(getResources().getString(R.string.delivery_failure));
                data.addAll(sessionData.getFailureReasons());
                break;
            case 1: // success
                min_photos = getSessionData(context).getInt("MIN_PHOTOS_ON_SUCCESS");
                max_photos = getSessionData(context).getInt("MAX_PHOTOS_ON_SUCCESS");
                status_title.setText(getResources().getString(R.string.delivery_success));
                view.findViewById(R.id.report_status_title_icon).setVisibility(View.GONE);
                data.addAll(sessionData.getSuccessReasons());
                break;
            case 4: // partial
                status_title.setText(getResources().getString(R.string.delivery_partial));
                data.addAll(sessionData.getPartialFailureReasons());
                break;
        }
        Util.log("RESONS", "size: " + data.size());
        // With no reasons configured for the state, the spinner is hidden and submit no longer
        // asks for one.
        if (data.size() < 1) {
            spinner.setVisibility(View.GONE);
            noNeedReasons = true;
        }
        adapter.setData(data, getResources().getString(R.string.delivery_hint_reason));
        spinner.setOnItemSelectedListener(spinnerSelectionListener);
        spinner.setAdapter(adapter);
        // Selects the position equal to the adapter's count; submit treats a reason equal to the
        // hint string as no reason chosen.
        spinner.setSelection(adapter.getCount());
        view.setVisibility(View.VISIBLE);
        horizontalScrollView = findViewById(R.id.images_scroll_view);

        ImageView imageView = findViewById(R.id.itinerary_imageView);
        // The contact picture is loaded and made tappable only when a non-empty image address is
        // present.
        if (imageView != null && itinerary.contact_image != null && itinerary.contact_image.length() > 0) {
            Picasso.with(this)
                    .load(itinerary.contact_image)
                    .transform(new CircleTransform())
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ImageDialogFragment().show(getFragmentManager(),
                            "PREVIEW", itinerary.contact_image);
                }
            });
        }

        if (currentEvent != null) {
            // Answers are restored only when the event was saved in the same state as this report;
            // a success report, for example, never inherits a failure's photos.
            if (saveState == state) {
                EditText commentView = findViewById(R.id.delivery_partial_comments);
                commentView.setText(currentEvent.comment);
                // data.indexOf gives the position of the saved reason within the reason list for
                // this state.
                spinner.setSelection(data.indexOf(currentEvent.reason));
                if (currentEvent.photosPaths != null)
                    for (String photoPath : currentEvent.photosPaths) {
                        loadPhoto(photoPath);
                    }
                if (currentEvent.demands != null && currentEvent.demands.length() > 0) {
                    // Restoring demandDetails before fillDeliveryInfo makes that method reuse
                    // these quantities instead of the package's originals.
                    demandDetails = Util.createDemandDetailsFromString(currentEvent.demands);
                }
            } else if (currentEvent.photosPaths != null)
                for (String photoPath : currentEvent.photosPaths) {
                    removedFiles.add(photoPath);
                }
            // With an existing reported event, the button relabels to show the event will be
            // updated.
            submit.setText(getResources().getString(R.string.update_report));
        }
        // Must follow the restore above so the demand editor shows the restored quantities.
        fillDeliveryInfo(itinerary);
        // Sets the button and the photo warning from the restored photo count, for example zero
        // photos when nothing was restored.
        validatePhotos();
    }

    /**
     * Puts the itinerary title in the custom toolbar, blanks the default action bar title, and
     * wires the back and add-photo buttons.
     */
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = findViewById(R.id.toolbar_title);
        tv.setText(itinerary.title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        Style.backgroundPrimary(toolbar, sessionData);

        View icon = findViewById(R.id.toolbar_back);
        icon.setVisibility(View.VISIBLE);
        icon.setOnClickListener(backListener);

        ImageButton add_image = findViewById(R.id.toolbar_add_image);
        add_image.setOnClickListener(addPhotoListener);
        add_image.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the header with address, contact and load labels, shows the PDF button when the
     * package has a document, and builds a single summary row with the demand editor. Nothing
     * happens when item is null.
     */
    private void fillDeliveryInfo(ItineraryItemNew item) {
        TextView address = findViewById(R.id.itinerary_address);
        TextView contact_name = findViewById(R.id.contact_name);
        if (item != null) {
            if (item.subtitle != null && !item.subtitle.isEmpty())
                address.setText(item.subtitle);
            if (item.contact_name != null && !item.contact_name.isEmpty())
                contact_name.setText(item.contact_name);

            // Manage Loads Display on the header
            String load, load1, load2;
            load = pack.getLoad();
            load1 = pack.getLoad1();
            load2 = pack.getLoad2();
            boolean hasLoad, hasLoad1, hasLoad2;
            hasLoad = load != null && !load.isEmpty();
            hasLoad1 = load1 != null && !load1.isEmpty();
            hasLoad2 = load2 != null && !load2.isEmpty();
            TextView load_0 = findViewById(R.id.load0);
            TextView load_ = findViewById(R.id.load);
            TextView load_1 = findViewById(R.id.load1);
            TextView load_2 = findViewById(R.id.load2);

            // The load0 label shows only when neither load nor load1 is present; load2 alone does
            // not count. Example: load and load1 empty, load2 "5" leaves load0 visible and the
            // load2 label untouched.
            if (!hasLoad &&
                    !hasLoad1) {
                load_0.setVisibility(View.VISIBLE);
            } else {
                load_0.setVisibility(View.GONE);
                if (hasLoad) {
                    load_.setText(sessionData.getString("HEADER_LOADER"));
                    load_.setVisibility(View.VISIBLE);
                } else {
                    load_.setVisibility(View.GONE);
                }

                if (hasLoad1) {
                    load_1.setText(sessionData.getString("HEADER_LOADER1"));
                    load_1.setVisibility(View.VISIBLE);
                } else {
                    load_1.setVisibility(View.GONE);
                }

                if (hasLoad2) {
                    load_2.setText(sessionData.getString("HEADER_LOADER2"));
                    load_2.setVisibility(View.VISIBLE);
                } else {
                    load_2.setVisibility(View.GONE);
                }
            }

            LinearLayout summaryLayout = findViewById(R.id.itinerary_summary);
            LinearLayout summaryBody = findViewById(R.id.itinerary_summary_body);

            // Verificar si hay pdf para mostrarlo en el encabezado
            Util.log("SIGNATURES7", "Cheking pdf...");
            // The PDF button is made visible only when the package has a document address; it is
            // never hidden here.
            if (pack.hasDocumemtUrl()) {
                Util.log("SIGNATURES7", "pdfs finded");
                ImageButton imageButton = findViewById(R.id.button_pdf_view);
                imageButton.setVisibility(View.VISIBLE);

                imageButton.setOnClickListener((view) -> {
                    DisplayPdfVisualizar();
                });
            } else {
                Util.log("SIGNATURES7", "No pdfs finded");
            }

            // Clearing first keeps the summary at exactly one row.
            summaryBody.removeAllViews();
            View rowView = getLayoutInflater().inflate(R.layout.itinerary_package_row, summaryLayout, false);
            TextView col1 = rowView.findViewById(R.id.col1);
            col1.setText(pack.getDocument_id());
            col1.setVisibility(View.VISIBLE);

            TextView col2 = rowView.findViewById(R.id.col2);
            // The second column is filled even when load is empty, unlike columns three and four.
            col2.setText(pack.getLoad());
            col2.setVisibility(View.VISIBLE);

            TextView col3 = rowView.findViewById(R.id.col3);
            if (hasLoad1) {
                col3.setText(pack.getLoad1());
                col3.setVisibility(View.VISIBLE);
            } else {
                col3.setVisibility(View.GONE);
            }

            TextView col4 = rowView.findViewById(R.id.col4);
            if (hasLoad2) {
                col4.setText(pack.getLoad2());
                col4.setVisibility(View.VISIBLE);
            } else {
                col4.setVisibility(View.GONE);
            }
            FrameLayout frameLayout = rowView.findViewById(R.id.detail_summary);
            int color = context.getResources().getColor(R.color.text_light_gray);

            // The demand editor is built only for packages with demand details; otherwise
            // processEvent sends no demands.
            if (pack.demand_details != null && pack.demand_details.length > 0) {
                Util.log("SIGNATURE", "have demand details...");
                // A restored array is kept; a new one starts with null entries, which the loop
                // fills with the original quantities.
                if (demandDetails == null) {
                    demandDetails = new DemandDetail[pack.demand_details.length];
                }
                View demands = getLayoutInflater().inflate(R.layout.itinerary_demand_detail_body, summaryLayout, false);

                demands.setBackgroundResource(R.drawable.background_demand_detail_accent);
                Style.drawablePrimary((GradientDrawable) ((LayerDrawable) demands.getBackground()).findDrawableByLayerId(R.id.shape_accent), sessionData);

                LinearLayout demandDetailsBody = demands.findViewById(R.id.demand_body);
                Style.backgroundPrimary(demands.findViewById(R.id.demand_header), sessionData);

                int i = 1;
                for (ItineraryDemandDetail demandItems : pack.demand_details) {
                    View view = getLayoutInflater().inflate(R.layout.itinerary_demand_detail_row_editing, summaryLayout, false);

                    // Rows alternate colour by position: the first, third, fifth rows are white
                    // and the others light gray.
                    if (i % 2 == 1) {
                        view.setBackgroundColor(Color.WHITE);
                    } else {
                        view.setBackgroundColor(color);
                    }

                    TextView demand_desc = view.findViewById(R.id.demand_desc);
                    Button demand_quan = view.findViewById(R.id.demand_quan);
                    TextView demand_unit = view.findViewById(R.id.demand_unit);

                    demand_desc.setText(demandItems.description);
                    // A null entry gets the package's original quantity. A restored quantity
                    // outside the editing rules resets to the original: with original 10, restored
                    // 7 and decreases disallowed, it goes back to 10.
                    if (demandDetails[i - 1] == null) {
                        demandDetails[i - 1] = new DemandDetail(demandItems.demand_detail_id, demandItems.quantity);
                        demand_quan.setText("" + demandItems.quantity);
                    } else {
                        if ((!isMinusEnabled() && demandDetails[i - 1].quantity < demandItems.quantity)
                                || (!isPlusEnabled() && demandDetails[i - 1].quantity > demandItems.quantity)) {
                            demandDetails[i - 1].quantity = demandItems.quantity;
                        }
                        demand_quan.setText("" + demandDetails[i - 1].quantity);
                    }
                    demand_unit.setText(demandItems.measurement_unit);

                    final String description = demandItems.description;
                    // Fixed per row so the dialog writes to the matching entry of demandDetails.
                    final int position = i - 1;// index of the current demand detail

                    // The quantity button opens the dialog only when at least one direction of
                    // editing is allowed. In state 2 both checks are false, so every item of a
                    // failed delivery reports 0; states 1 and 4 without editing keep their
                    // quantities.
                    if (isMinusEnabled() || isPlusEnabled())
                        demand_quan.setOnClickListener((final View v) -> DisplayEditingDailog(description, (Button) v, position));
                    else if (state == 2) {// Without editing, a failed delivery reports every item as 0
                        demand_quan.setText("0");
                        demandDetails[position].quantity = 0;
                    }

                    demandDetailsBody.addView(view);

                    i++;
                }
                frameLayout.addView(demands);
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                Util.log("SIGNATURE", "no demand details dettected!!!");
            }

            summaryBody.addView(rowView);
        }
    }

    /**
     * Opens InvoiceActivity with the package and the header texts, so that screen can show the
     * document.
     */
    private void DisplayPdfVisualizar() {
        Intent intent = new Intent(this, InvoiceActivity.class);
        intent.putExtra("package", pack);
        intent.putExtra("title", itinerary.title);
        intent.putExtra("subtitle", itinerary.subtitle);
        intent.putExtra("contact_name", itinerary.contact_name);
        startActivity(intent);
    }

    /**
     * Opens a quantity editor for one demand row; Accept writes the value to both the row button
     * and demandDetails[position]. The limits compare against
     * pack.demand_details[position].quantity, the original amount, not the current one.
     */
    private void DisplayEditingDailog(final String title, final Button demand_quan, final int position) {
        // Uses the alert field from BaseActivity; a quick second tap while a dialog is still
        // showing does nothing.
        if (alert != null && alert.isShowing())
            return;
        final String oldText = demand_quan.getText().toString();
        // The button text is always a number written by this class, so parsing it here does not
        // fail.
        int quan = Integer.parseInt(oldText);

        View view = getLayoutInflater().inflate(R.layout.itinerary_demand_detail_dialog_quantity, null);
        final Button accept = view.findViewById(R.id.dialog_accept);
        Button cancel = view.findViewById(R.id.dialog_cancel);
        final ImageButton plus = view.findViewById(R.id.quantity_plus);
        final ImageButton minus = view.findViewById(R.id.quantity_minus);
        final EditText quantity = view.findViewById(R.id.quantity_edit);

        TextView header = view.findViewById(R.id.dialog_header);

        Style.drawableAccent((GradientDrawable) plus.getBackground(), sessionData);
        Style.drawableAccent((GradientDrawable) minus.getBackground(), sessionData);
        Style.drawableAccent((GradientDrawable) accept.getBackground(), sessionData);

        header.setText(title);
        quantity.setText(oldText);
        quantity.setSelection(oldText.length());
        quantity.requestFocus();

        // Guards typed input: beforeTextChanged records a fallback value, and afterTextChanged
        // restores that value when the new text is not a number.
        quantity.addTextChangedListener(new TextWatcher() {
            String before;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                String value = charSequence.toString();
                try {
                    int temp = Integer.parseInt(value);
                    // When the old text already breaks a limit, the fallback becomes the stored
                    // quantity instead of the old text.
                    if ((!isMinusEnabled() && temp < pack.demand_details[position].quantity)
                            || (!isPlusEnabled() && temp > pack.demand_details[position].quantity)) {
                        before = demandDetails[position].quantity + "";
                        Util.log("BEFORE:", before);
                    } else
                        before = charSequence.toString();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Non-numeric old text, such as an empty field, also falls back to the stored
                    // quantity.
                    before = demandDetails[position].quantity + "";// Keep the old quantity
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // An empty field is allowed while typing and counts as 0 when Accept or a button
                // reads it.
                if (value.length() > 0) {// handle the min and max errors
                    try {
                        int temp = Integer.parseInt(value);
                        // Minus hides at 0, or at or below the original when decreases are
                        // disallowed; plus shows when increases are allowed or the value is below
                        // the original. Example: original 5, increases disallowed, value 3 shows
                        // plus, value 5 hides it.
                        minus.setVisibility((!isMinusEnabled() && temp <= pack.demand_details[position].quantity) || temp == 0 ? View.INVISIBLE : View.VISIBLE);
                        plus.setVisibility((isPlusEnabled() || temp < pack.demand_details[position].quantity) ? View.VISIBLE : View.INVISIBLE);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Util.log("BEFORE:", before);
                        // Setting the text here triggers the watcher again, now with the numeric
                        // fallback, so the loop ends.
                        quantity.setText(before);
                        quantity.setSelection(before.length());
                        Util.showToast(context, "La cantidad no es formato numerico");
                    }
                }
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0.
                int plus_quan = 1 + (quantity.length() == 0 ? 0 : Integer.parseInt(quantity.getText().toString()));
                quantity.setText(plus_quan + "");
                quantity.setSelection(quantity.getText().length());
                Util.log("QUANTITY: ", plus_quan + ":" + pack.demand_details[position].quantity);

            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minus_quan = quantity.length() == 0 ? 0 : Integer.parseInt(quantity.getText().toString());
                // Minus never goes below 0: a value of 0 stays 0.
                minus_quan = minus_quan >= 1 ? minus_quan - 1 : 0;
                quantity.setText(minus_quan + "");
                quantity.setSelection(quantity.getText().length());
                Util.log("QUANTITY: ", minus_quan + ":" + pack.demand_details[position].quantity);
            }
        });

        // Hide minus when the quantity is 0 or decreasing below the original is not allowed
        minus.setVisibility((!isMinusEnabled() && quan <= pack.demand_details[position].quantity) || quan == 0 ? View.INVISIBLE : View.VISIBLE);
        // Hide plus when increasing above the original quantity is not allowed
        plus.setVisibility((!isPlusEnabled() && quan >= pack.demand_details[position].quantity) ? View.INVISIBLE : View.VISIBLE);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typing bypasses the button limits, so they are rechecked here. On a violation
                // the field resets to the original quantity and the dialog stays open.
                // An empty field counts as 0.
                int temp = quantity.length() == 0 ? 0 : Integer.parseInt(quantity.getText().toString());
                String pre = pack.demand_details[position].quantity + "";
                if (!isPlusEnabled() && temp > pack.demand_details[position].quantity) {
                    quantity.setText(pre);
                    quantity.setSelection(pre.length());
                    Util.showToast(context, "La cantidad maxima esta limitada");
                    return;
                } else if (!isMinusEnabled() && temp < pack.demand_details[position].quantity) {
                    quantity.setText(pre);
                    quantity.setSelection(pre.length());
                    Util.showToast(context, "La cantidad minima esta limitada");
                    return;
                }
                // Button text and model change together, so the row shows what will be submitted.
                demand_quan.setText(temp + "");
                demandDetails[position].quantity = temp;
                alert.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // alert is assigned before the dialog shows; the Accept and Cancel listeners read this
        // field when they are clicked.
        alert = builder.create();
        alert.show();
    }

    /**
     * True only in state 1 or 4 with the matching switch, so a failure report never allows
     * increases; isMinusEnabled follows the same rule for decreases.
     */
    private boolean isPlusEnabled() {
        return (state == 1 && allow_more_detail_editing_on_success) ||
                (state == 4 && allow_more_detail_editing_on_partial);
    }

    private boolean isMinusEnabled() {
        return (state == 1 && allow_less_detail_editing_on_success) ||
                (state == 4 && allow_less_detail_editing_on_partial);
    }

    /**
     * Checks the reason, maps state to a status string and hands over to saveAndExit; the button
     * is only visible while the photo count is valid.
     */
    public void submit(View view) {
        Util.log("REASON", "submiting...");
        if (!noNeedReasons) {
            // A missing reason, an empty one, or one equal to the hint text stops the submit with
            // a warning popup.
            if (reason == null || reason.length() == 0 || reason.equals(getResources().getString(R.string.delivery_hint_reason))) {
                Util.showPopUp(this, "Warning", getString(R.string.error_submit));
                return;
            }
        } else {
            Util.log("REASON", "no need...");
        }

        String log = "";
        String status = "";
        // 1 maps to OK, 2 to ERROR and 4 to PARTIAL; any other state leaves the status empty.
        switch (state) {
            case 1: // success
                log = "Success reported: " + itinerary.title;
                status = "OK";
                break;
            case 2: // failure
                log = "Success reported: " + itinerary.title;
                status = "ERROR";
                break;
            case 4: // partial
                log = "Success reported: " + itinerary.title;
                status = "PARTIAL";
                break;
        }
        Util.log("<LLEGANDO>   ", log);

        EditText commentView = findViewById(R.id.delivery_partial_comments);
        String comments = commentView.getText().toString();
        boolean errorFlag = false;
        if (!noNeedReasons && comments.isEmpty() && reason == null)
            errorFlag = true;

        if (!errorFlag) {
            // The event is keyed by the package's itinerary item id, not by the itinerary id from
            // the intent.
            saveAndExit(pack.itinerary_item_id, status, reason, comments);
        }
    }

    /**
     * Saves only with a last known location. An empty location shows a popup and saves nothing. A
     * stale one restarts the location service and asks for confirmation before saving. A location
     * string that is not valid JSON only logs the error.
     */
    private void saveAndExit(final int itineraryItemId, final String status, final String reason, final String comments) {
        final String location = Util.getLastLocation(this);
        if (location.isEmpty()) {
            Util.showPopUp(this, getString(R.string.popup_title), getString(R.string.gps_no_last_location));
            return;
        }

        JSONObject object;
        try {
            object = new JSONObject(location);
            // After confirmation the event is still saved with the stale location read above, not
            // with a refreshed one.
            if (!Util.isRefresh(object.getLong("time_captured_epoch"))) {
                Util.stopLocationService(this);
                Util.activateLocationService(this);
                Util.showConfimration(this, getString(R.string.popup_title),
                        getString(R.string.updating_last_location), (dialog, which) -> {
                    processEvent(itineraryItemId, status, reason, comments, location);
                }, true);
                return;
            }

            processEvent(itineraryItemId, status, reason, comments, location);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the demand quantities, deletes the removed photos, inserts or updates the
     * delivery event for this item, and returns the package with its refreshed last event.
     */
    private void processEvent(final int itineraryItemId, final String status, final String reason,
                              final String comments, final String location) {
        String demands = null;
        if (pack.demand_details != null && pack.demand_details.length > 0) {
            // demands stays null for packages without demand details.
            demands = Util.createDemandDetailsString(demandDetails);
        }
        String arrivalDate = Util.dateFormater(arrivalTime);


        // Runs before the write so removed paths leave the database and currentEvent before the
        // event's photo list is stored.
        deleteRemovedPhotos(true);
        Util.log("EVET", "itinerary_item_id: " + itineraryItemId);
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        DeliveryEvent event = dataSource.getDeliveryEvent(itineraryItemId + "", true);
        // An item with no stored event gets a new one; otherwise the event is updated, with both
        // the new photo list and the stored one passed in.
        if (event == null) {
            dataSource.insertDeliveryEvents(itineraryItemId + "", arrivalDate, status,
                    reason, comments, location, demands, arrivalDate, pack.contact_name,
                    pack.contact_national_nid, photosPaths, false);
        } else {
            dataSource.updateDeliveryEvents(event.id, status, reason, comments, location,
                    demands, arrivalDate, photosPaths, event.photosPaths);
        }
        // Read back after the write so the returned package carries the event exactly as stored.
        event = dataSource.getDeliveryEvent(itineraryItemId + "", true);
        dataSource.close();
        if (event != null)
            pack.setLastDeliveryEvent(event);
        // Clearing the list is what keeps these now-saved files from being treated as unsaved
        // later.
        photosPaths.clear();

        Intent result = new Intent();
        result.putExtra("package", pack);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Processes removedFiles. On submit, each path is deleted from the report photos table, from
     * currentEvent and from disk. On back, only files not belonging to the saved event are
     * deleted. Example: saved photo A and new photo B both removed, then back: B's file is deleted
     * and A is kept.
     */
    private void deleteRemovedPhotos(boolean submitted) {
        if (removedFiles == null)
            return;
        LlegandoDataSource dataSource = LlegandoDataSource.getInstance(this);
        dataSource.open();
        for (String photoPath : removedFiles) {
            if (submitted) {
                dataSource.deletePhotoPathReport(photoPath);
                if (currentEvent != null && currentEvent.photosPaths != null)
                    currentEvent.photosPaths.remove(photoPath);
                FileHelper.removeFile(photoPath);
            } else {// keep files that still belong to the saved event
                if (currentEvent == null || currentEvent.photosPaths == null
                        || !currentEvent.photosPaths.contains(photoPath)) {
                    FileHelper.removeFile(photoPath);
                }
            }
        }
        dataSource.close();
    }

    /**
     * Creates an image file, shares it with the camera through a FileProvider URI and remembers
     * its path for onActivityResult. Any exception is only logged, and no camera opens.
     */
    private void openCameraIntent(Context context, String prefix) {
        try {
            File photoFile = FileHelper.createImageFile(this, prefix, ".jpg");
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.routinguc.llegando.mobile.android.FileProvider", photoFile);
                currentPhotoPath = photoFile.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The same request code is checked in onActivityResult.
                startActivityForResult(intent, 11104);
            }
        } catch (Exception e) {
            Util.log("<LLEGANDO>   ", "Error: " + e.getMessage());
        }
    }

    /**
     * Handles only a successful capture with the camera request code. The new photo gets a
     * progress spinner in the strip, is stamped once the location is known, and then replaces its
     * spinner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 11104 && resultCode == RESULT_OK) {
            final String photoPath = this.currentPhotoPath;
            // The path counts toward the photo limits at once, but validatePhotos runs only after
            // stamping finishes, or right away when there is no location and the photo is dropped.
            photosPaths.add(photoPath);

            final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
            progressBar.setPadding(padding, padding, padding, padding);
            final LinearLayout wrapper = findViewById(R.id.images_wrapper);
            // The spinner holds the photo's place in the strip, so indexes stay in line with
            // photosPaths while stamping runs.
            wrapper.addView(progressBar);

            final ImageView image = new ImageView(getApplicationContext());
            image.setPadding(padding, padding, padding, padding);
            image.setOnClickListener(onClickPhotoListener);

            horizontalScrollView.setVisibility(View.VISIBLE);
            TextView text = findViewById(R.id.no_images_text);
            text.setVisibility(View.GONE);

            final String location = Util.getLastLocation(context);
            if (!location.isEmpty()) {
                try {
                    final JSONObject object = new JSONObject(location);
                    // A stale location restarts the location service and asks for confirmation;
                    // the photo is then stamped with the location already read.
                    if (!Util.isRefresh(object.getLong("time_captured_epoch"))) {
                        Util.stopLocationService(this);
                        Util.activateLocationService(this);
                        Util.showConfimration(this, getString(R.string.popup_title),
                                getString(R.string.updating_last_location), (dialog, which) -> {
                            try {
                                processResult(object, photoPath, wrapper, progressBar, image);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, true);
                        return;
                    }
                    processResult(object, photoPath, wrapper, progressBar, image);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a location the photo can't be stamped, so it is taken out again.
                photosPaths.remove(photoPath);
                wrapper.removeView(progressBar);
                FileHelper.removeFile(photoPath);
                if (photosPaths.isEmpty()) {
                    horizontalScrollView.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                }
                Util.showPopUp(context, "Error", getResources().getString(R.string.gps_no_last_location));
                validatePhotos();
            }
        }
    }

    /**
     * Formats the coordinates, looks up the city for them, then starts stamping and revalidates
     * whether or not the lookup succeeds.
     */
    private void processResult(JSONObject object, final String photoPath,
                               final LinearLayout wrapper, final ProgressBar progressBar,
                               final ImageView image) throws JSONException {

        double lat = object.getDouble("latitude");
        double lon = object.getDouble("longitude");

        // Keeps at most three decimals: 19.43261 becomes "19.433" and -99.1332 becomes "-99.133".
        DecimalFormat decim = new DecimalFormat(".###");
        final String coordinates = "lat:" + decim.format(lat) + ","
                + "lon:" + decim.format(lon) + " ";

        new GetCityRequest(context, lat, lon, new HttpRequestListener() {
            @Override
            public void onRequestComplete(String data, String tag) {
                String city = "";
                try {
                    // The city comes from the first entry of the response's "hits" array; a
                    // missing field or a malformed response leaves it empty.
                    city = new JSONObject(data)
                            .getJSONArray("hits").getJSONObject(0).getString("city");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                makePhoto(context, photoPath, city, wrapper, coordinates, progressBar, image, true);
                // Runs as soon as the stamping thread has started, while the image may still be
                // processing.
                validatePhotos();
            }

            @Override
            public void onError(String tag, int code, String message) {
                // A failed lookup still stamps the photo, with coordinates and time but no city.
                makePhoto(context, photoPath, "", wrapper, coordinates, progressBar, image, true);
                validatePhotos();
            }
        }, null).execute();
    }

    /**
     * Shows an already saved photo: adds its path and a spinner, then loads its thumbnail without
     * stamping it again, so city and coordinates are passed as null.
     */
    private void loadPhoto(String photoPath) {
        photosPaths.add(photoPath);
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setPadding(padding, padding, padding, padding);
        final LinearLayout wrapper = findViewById(R.id.images_wrapper);
        wrapper.addView(progressBar);
        final ImageView image = new ImageView(getApplicationContext());
        image.setPadding(padding, padding, padding, padding);
        image.setOnClickListener(onClickPhotoListener);
        horizontalScrollView.setVisibility(View.VISIBLE);
        TextView text = findViewById(R.id.no_images_text);
        text.setVisibility(View.GONE);
        makePhoto(context, photoPath, null, wrapper, null, progressBar, image, false);
    }

    /**
     * Hides the button when disabled rather than only greying it out.
     */
    private void SubmitEnable(boolean enable) {
        submit.setVisibility(enable ? View.VISIBLE : View.GONE);
        submit.setClickable(enable);
        submit.setEnabled(enable);
    }

    /**
     * Enables submit when the photo count lies within [min_photos, max_photos]. Otherwise it
     * disables submit and shows a warning. Example with limits 1 and 3: 0 photos shows the
     * no-images message, 4 shows the maximum message, and 2 enables submit.
     */
    private void validatePhotos() {
        int size = 0;
        boolean error = false;
        String message = "";
        TextView alert_images = findViewById(R.id.alert_images_loaded);
        alert_images.setVisibility(View.GONE);
        if (photosPaths != null) {
            size = photosPaths.size();
            // With min_photos 0, an empty strip counts as valid and returns here, before the
            // no-images check below.
            if (size >= min_photos && size <= max_photos) {
                Util.log("<LLEGANDO>   2", "validating photo size: " + size + " ....... is OK!!!");
                SubmitEnable(true);
                return;
            }
            if (state == 1 || state == 2 || state == 4) {
                if (size < min_photos) {
                    message = getResources().getString(R.string.error_min_images, min_photos);
                    error = true;
                }
                if (size > max_photos) {
                    message = getResources().getString(R.string.error_max_images, max_photos);
                    error = true;
                }
            }
        }
        // An empty or missing list overrides any earlier message with the no-images one.
        if (photosPaths == null || size == 0) {
            error = true;
            message = getResources().getString(R.string.error_no_images);
        }
        SubmitEnable(!error);
        if (error)
            alert_images.setVisibility(View.VISIBLE);
        // The text is updated even when the warning stays hidden.
        alert_images.setText(message);
    }

    /**
     * Empties the strip and deletes every listed file from disk. The copy is taken first because
     * the list is cleared before the files are removed.
     */
    private void clearImages() {
        ArrayList<String> photosPathsCopy = new ArrayList<>(photosPaths);
        if (photosPaths != null)
            photosPaths.clear();
        LinearLayout wrapper = findViewById(R.id.images_wrapper);
        wrapper.removeAllViews();
        TextView text = findViewById(R.id.no_images_text);
        text.setVisibility(View.VISIBLE);
        horizontalScrollView.setVisibility(View.GONE);
        FileHelper.removeFiles(photosPathsCopy);
    }

    /**
     * Stamps the photo on a background thread and then swaps its progress spinner for the image on
     * the UI thread. With addText the file gets "city coordinates datetime" written on it and is
     * resized to the session's PHOTO_MAX_SIZE. With an empty city the text starts with a space.
     */
    private void makePhoto(final Context context, final String photoPath,
                           final String city, final LinearLayout wrapper, final String coordinates,
                           final ProgressBar progressBar, final ImageView image, final boolean addText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (addText) {
                    String address = city + " " + coordinates + Util.datetimeFormater(arrivalTime);
                    int max_size = getSessionData(context).getInt("PHOTO_MAX_SIZE");
                    ImageHelper.addTextAndResizeImage(context, address, photoPath, max_size);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Remove this progress spinner
                        synchronized (this) {
                            // The spinner may already be gone if the wrapper was cleared
                            // meanwhile; the image is then not added. Otherwise it takes the
                            // spinner's place, so the strip keeps the order of photosPaths.
                            if (progressBar.getParent() != null) {
                                int place = wrapper.indexOfChild(progressBar);
                                wrapper.removeView(progressBar);
                                // Add this image view
                                wrapper.addView(image, place);
                            }
                        }
                        // Load the thumbnail
                        ImageHelper.grabImage(photoPath, image, 100);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens a full-screen preview of a tapped photo with Close and Delete. The photo's path is
     * found by the view's child index, which relies on the strip and photosPaths keeping the same
     * order.
     */
    private View.OnClickListener onClickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Dialog dialog = new Dialog(ReportActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.photo_preview);
            final Button close = dialog.findViewById(R.id.btnIvClose);
            final View delete = dialog.findViewById(R.id.btnIvDelete);
            final ImageView preview = dialog.findViewById(R.id.iv_preview_image);
            final LinearLayout parent = (LinearLayout) view.getParent();
            final int index = parent.indexOfChild(view);
            ImageHelper.grabImage(photosPaths.get(index), preview, 1024);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting the last remaining child switches the strip back to the no-images
                    // text.
                    if (parent.getChildCount() == 1) {
                        final TextView text = findViewById(R.id.no_images_text);
                        text.setVisibility(View.VISIBLE);
                        final HorizontalScrollView image_scroll = findViewById(R.id.images_scroll_view);
                        image_scroll.setVisibility(View.GONE);
                    }
                    // The path is only queued here; the file is deleted later by
                    // deleteRemovedPhotos, on submit or back.
                    removedFiles.add(photosPaths.get(index));
                    photosPaths.remove(index);
                    parent.removeViewAt(index);
                    dialog.dismiss();
                    // Revalidating can hide the submit button again, for example when the count
                    // drops below the minimum.
                    validatePhotos();
                }
            });
            dialog.show();
        }
    };

    /**
     * Stores the chosen row's tag as the reason; a callback without a view leaves the previous
     * reason in place.
     */
    public AdapterView.OnItemSelectedListener spinnerSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (view == null)
                return;
            reason = (String) view.getTag();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Refuses to open the camera once the strip holds the maximum for the state, counting photos
     * still being stamped. Otherwise it names the file after the itinerary, the item and the
     * report kind. Example: itinerary "12", item 345, state 4 gives "12_345_partial".
     */
    public View.OnClickListener addPhotoListener = new View.OnClickListener() {
        @Override
        public synchronized void onClick(View view) {
            final Context context = ReportActivity.this;
            String prefix = "confirm";
            if (state == 1) {
                // Local limits are read again here, so they shadow the max_photos field.
                int max_photos = getSessionData(context).getInt("MAX_PHOTOS_ON_SUCCESS");
                Util.log("<LLEGANDO>   2", "SUCESS MAX PHOTOS: "
                        + max_photos + ", photosPaths.size(): " + photosPaths.size());
                if (max_photos <= photosPaths.size()) {
                    Util.showPopUp(context, "Error", getResources().getString(R.string.error_max_images_success,
                            max_photos));
                    return;
                }
            } else if (state == 2 || state == 4) {
                int max_photos = getSessionData(context).getInt("MAX_PHOTOS_ON_FAILURE");
                Util.log("<LLEGANDO>   2", "STATE_FAILURE MAX PHOTOS: "
                        + max_photos + ", photosPaths.size(): " + photosPaths.size());
                if (max_photos <= photosPaths.size()) {
                    Util.showPopUp(context, "Error", getResources().getString(R.string.error_max_images_failure,
                            max_photos));
                    return;
                }
            }

            try {
                if (state == 2) {
                    prefix = "failure";
                } else if (state == 4) {
                    prefix = "partial";
                }
                String filename = itineraryId + "_" + pack.itinerary_item_id + "_" + prefix;
                openCameraIntent(context, filename);
            } catch (Exception e) {
                Util.log("<LLEGANDO>   ", "Error: " + e.getMessage());
            }
        }
    };

    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Without a reported event, every photo in the strip was taken here and not saved, so they are
     * all deleted. The removed-photo queue is then processed without touching the saved event's
     * files, and the activity closes without setting a result.
     */
    @Override
    public void onBackPressed() {
        if (pack != null && (pack.getLastDeliveryEvent() == null
                || !isReport)) {
            clearImages();
        }
        deleteRemovedPhotos(false);
        super.onBackPressed();
    }

}
