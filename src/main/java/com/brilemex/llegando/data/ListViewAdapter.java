/*
 * Adapts a list of itinerary stops to a ListView in two row layouts: a large card for the current
 * item and a compact row for every other item. getView picks the layout through getItemViewType
 * and fills a view holder kept in each row's tag. The large card's buttons share one click
 * listener that sends events back to ItineraryActivity or opens delivery, map and navigation
 * screens. A full copy of the items (stackValues) lets searchItem cut the shown list down and
 * ReverseSearch restore it. The current position, itinerary id and a pending map view are shared
 * state across these calls.
 */
package com.brilemex.llegando.data;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilemex.llegando.R;
import com.brilemex.llegando.activities.BaseActivity;
import com.brilemex.llegando.activities.DeliveryActivity;
import com.brilemex.llegando.activities.ItineraryActivity;
import com.brilemex.llegando.activities.MapsActivity;
import com.brilemex.llegando.util.ImageDialogFragment;
import com.brilemex.llegando.util.RoundedSquareTransform;
import com.brilemex.llegando.util.Style;
import com.brilemex.llegando.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends ArrayAdapter<ItineraryItemNew> implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * View type codes returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() - 1 for ListView recycling to work.
     */
    private static final int SMALL = 1;
    private static final int LARGE = 0;

    /**
     * Kept as ItineraryActivity rather than a plain Context so the click listener can call
     * tryEvent, call and sendEmail on it.
     */
    private ItineraryActivity context;
    /**
     * The list the ListView shows. It is the same list handed to the ArrayAdapter constructor, and
     * searchItem and ReverseSearch clear and refill it in place.
     */
    private List<ItineraryItemNew> values;
    /**
     * Item shown as the large card. The call and email buttons read their phone and address from
     * this item rather than from the row, which works because only the current position gets the
     * large layout.
     */
    private ItineraryItemNew currentItineraryItem;
    private int currentItineraryPos = 0;
    private String itineraryId;
    /**
     * View whose map was requested while location permission was missing;
     * onRequestPermissionsResult opens it once permission is granted.
     */
    private View tmpView;

    /**
     * Full, unfiltered copy of the items, filled once in the constructor so a search can rebuild
     * values from it.
     */
    private List<ItineraryItemNew> stackValues = new ArrayList<>();

    /**
     * Cached child views of the large card, stored as the row view's default tag by
     * createLargeView so getView can skip findViewById on recycled rows.
     */
    class ViewHolderLarge {
        private TextView hours;
        private TextView minutes;
        private TextView ampm;
        public TextView date;
        private TextView address;
        private TextView reference;
        private TextView title;
        private TextView contactName;
        private View references;
        private TextView badge;

        private ImageView call;
        private ImageView sendEmail;
        private FloatingActionButton indications;
        private FloatingActionButton viewMap;

        private LinearLayout depotButtons;
        private LinearLayout stopButtons;
        private Button delivery;
        private Button finished;
        private Button atDepot;
        private Button backLater;

        private LinearLayout comments;
        private LinearLayout itineraryComments;

        private LinearLayout documents;
        private LinearLayout itinerarySummary;
        private LinearLayout itinerarySummaryBody;
        private LinearLayout card_info;
        private ImageView contact_image;

        private TextView load;
        private TextView load1;
        private TextView load2;
        private TextView load0;

        private ImageView storageImage;
        private ImageView storageImageClose;

        private View top_block;
    }

    /**
     * Cached child views of the compact row, stored as the row view's tag by createSmallView.
     */
    class ViewHolderSmall {
        private TextView hours;
        private TextView minutes;
        private TextView ampm;
        public TextView date;
        private TextView address;
        private TextView contactName;
        private TextView badge;
    }

    /**
     * Returns true when the item matches nothing and should be hidden. Name and address are
     * compared in lower case, while nid and package document ids are compared as typed. Example:
     * filter "Av" keeps an item whose address is "av. reforma" but misses a document id "av12".
     */
    private boolean isFiltered(String filter, ItineraryItemNew item) {
        String lowerFilter = filter.toLowerCase();
        if (item.name.toLowerCase().contains(lowerFilter)) return false;
        if (item.nid.contains(filter)) return false;
        if (item.address.toLowerCase().contains(lowerFilter)) return false;

        boolean isFiltered = true;
        // Any one package whose document id contains the filter is enough to keep the item.
        for (ItineraryPackage pack : item.packages) {
            if (pack.document_id.contains(filter)) {
                isFiltered = false;
            }
        }
        return isFiltered;
    }

    /**
     * Called for an item that is being filtered out. If it is the current item, the large card
     * moves to the next index, wrapping to 0 past the end: with 3 items and current position 2,
     * the next position is 0.
     */
    private void checkCurrentItem(int i) {

        if (currentItineraryPos == i) {

            // The pre-increment changes i, so the bounds test checks the index right after the
            // removed item.
            int nextId = (++i >= values.size()) ? 0 : i;
            setCurrentItineraryItem(nextId, itineraryId);
        }

    }

    /**
     * Builds the adapter on the given list and copies every item into stackValues, so later
     * filtering of values never loses the originals.
     */
    public ListViewAdapter(ItineraryActivity context, List<ItineraryItemNew> values) {
        super(context, R.layout.view_list_item, values);
        this.context = context;
        this.values = values;

        this.sessionData = new SessionData(context);

        for (ItineraryItemNew item : values) {
            stackValues.add(item);
        }
    }

    /**
     * A row view tagged under the ishidden key with the value 1 is never reused and is inflated
     * again. The null check comes first because unboxing a missing tag to int would throw.
     */
    private boolean checkIsHidden(View view) {
        return (view.getTag(R.string.ishidden) != null && (int) view.getTag(R.string.ishidden) == 1);
    }

    /**
     * Style settings read when rows are built and filled: accent colours, load header captions and
     * the back-later switch.
     */
    private SessionData sessionData;

    /**
     * Fills one row. The current position gets the large card with buttons, loads, package rows
     * and comments, and every other position gets the compact row. A recycled view is reused only
     * when it is not marked hidden, so every field set here must also be reset on the other
     * branch, or values from an earlier item stay on screen.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final ItineraryItemNew itineraryItem = values.get(position);
        // Time and date shown on both layouts come from the first package's arrival time.
        final ItineraryPackage itineraryPackage = itineraryItem.getFirstPack();
        final DateModel dateModel = new DateModel(itineraryPackage.arrives_at);


        if (getItemViewType(position) == LARGE) {

            // Recycled views come from the same type pool because getItemViewType and
            // getViewTypeCount tell ListView about the two layouts, so the tag can be cast to
            // ViewHolderLarge.
            if (view == null || checkIsHidden(view)) {
                view = createLargeView(context, parent);
            }

            final ViewHolderLarge holder = (ViewHolderLarge) view.getTag();
            holder.address.setText(itineraryItem.subtitle);
            holder.title.setText(itineraryItem.title);
            holder.contactName.setText(itineraryItem.contact_name);
            holder.contactName.setVisibility((!TextUtils.isEmpty(itineraryItem.contact_name) ? View.VISIBLE : View.GONE));
            // The badge is hidden first and shown again only for items with more than one package.
            // Example: 3 packages show "3", and a single package shows nothing.
            holder.badge.setVisibility(View.GONE);

            int numberPackages = itineraryItem.packages.size();
            if (numberPackages > 1) {
                holder.badge.setText(numberPackages + "");
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setText("");
            }

            if (itineraryItem.reference != null && itineraryItem.reference.length() > 0) {
                holder.reference.setText(itineraryItem.reference);
            } else {
                holder.reference.setText(context.getResources().getString(R.string.itinerary_reference_default));
            }

            // The call button appears only when a phone is set, and the email button only when an
            // address is set and the EMAIL_TYPE session value is not 0.
            holder.call.setVisibility((itineraryItem.getContact_phone() != null ? View.VISIBLE : View.GONE));
            holder.call.setOnClickListener(clickListener);

            holder.sendEmail.setVisibility(itineraryItem.contact_email != null
                    && BaseActivity.getSessionData(getContext()).getInt("EMAIL_TYPE") != 0 ? View.VISIBLE : View.GONE);
            holder.sendEmail.setOnClickListener(clickListener);


            // Both the item URL and the holder view are checked before loading with Picasso.
            // Tapping the rounded image opens it full size in an ImageDialogFragment under the tag
            // "PREVIEW".
            if (itineraryItem.contact_image != null && itineraryItem.contact_image.length() > 0 && holder.contact_image != null) {
                Picasso.with(getContext())
                        .load(itineraryItem.contact_image)
                        .transform(new RoundedSquareTransform())
                        .into(holder.contact_image);

                holder.contact_image.setVisibility(View.VISIBLE);
                holder.contact_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageDialogFragment dialogFragment = new ImageDialogFragment();
                        dialogFragment.show(context.getFragmentManager(), "PREVIEW", itineraryItem.contact_image);
                    }
                });
            } else {
                if (holder.contact_image != null) {
                    holder.contact_image.setVisibility(View.GONE);
                }
            }

            // The storage image comes with a close button that hides both views for this row until
            // it is bound again.
            if (itineraryItem.storage_image != null && itineraryItem.storage_image.length() > 0 && holder.storageImage != null) {
                Picasso.with(getContext())
                        .load(itineraryItem.storage_image)
                        .into(holder.storageImage);

                holder.storageImage.setVisibility(View.VISIBLE);
                holder.storageImageClose.setVisibility(View.VISIBLE);

                holder.storageImageClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.storageImageClose.setVisibility(View.GONE);
                        holder.storageImage.setVisibility(View.GONE);
                    }
                });
            } else {
                if (holder.storageImage != null) {
                    holder.storageImage.setVisibility(View.GONE);
                }

                holder.storageImageClose.setVisibility(View.GONE);
            }

            // The tags carry the data the shared listener needs: the geolocation string for
            // turn-by-turn directions and the whole item for the map screen.
            holder.indications.setClickable(true);
            holder.indications.setTag(itineraryItem.geolocation);
            holder.indications.setOnClickListener(clickListener);
            holder.viewMap.setClickable(true);
            holder.viewMap.setTag(itineraryItem);
            holder.viewMap.setOnClickListener(clickListener);
            holder.hours.setText(dateModel.hours);
            holder.minutes.setText(":" + dateModel.minutes);
            holder.ampm.setText(dateModel.ampm);
            holder.date.setText(dateModel.date);


            LinearLayout container = holder.itinerarySummaryBody;
            LinearLayout commentContainer = holder.itineraryComments;
            // Loads, package rows and comments are built only for arrived items or items of type
            // STOP.
            if (itineraryItem.isArrived() || itineraryItem.item_type.equals("STOP")) {
                holder.documents.setVisibility(View.VISIBLE);

                boolean hasLoad = false;
                boolean hasLoad1 = false;
                boolean hasLoad2 = false;


                // A load column is shown if at least one package has a non-empty value for it.
                // Example: if only the second package has load1, the load1 header is shown and
                // every package row gets a col3 cell.
                for (ItineraryPackage pack : itineraryItem.packages) {
                    String load = pack.getLoad();
                    String load1 = pack.getLoad1();
                    String load2 = pack.getLoad2();

                    if (load != null && !load.isEmpty()) hasLoad = true;
                    if (load1 != null && !load1.isEmpty()) hasLoad1 = true;
                    if (load2 != null && !load2.isEmpty()) hasLoad2 = true;

                }

                // Header captions come from session keys HEADER_LOADER, HEADER_LOADER1 and
                // HEADER_LOADER2. load0 is shown only when no package has any load.
                if (hasLoad || hasLoad1 || hasLoad2) {
                    holder.load0.setVisibility(View.GONE);
                    if (hasLoad) {
                        String loadCaption = sessionData.getString("HEADER_LOADER");
                        holder.load.setText(loadCaption);
                        holder.load.setVisibility(View.VISIBLE);
                    } else {
                        holder.load.setVisibility(View.GONE);
                    }

                    if (hasLoad1) {
                        String load1Caption = sessionData.getString("HEADER_LOADER1");
                        holder.load1.setText(load1Caption);
                        holder.load1.setVisibility(View.VISIBLE);
                    } else {
                        holder.load1.setVisibility(View.GONE);
                    }

                    if (hasLoad2) {
                        String load2Caption = sessionData.getString("HEADER_LOADER2");
                        holder.load2.setText(load2Caption);
                        holder.load2.setVisibility(View.VISIBLE);
                    } else {
                        holder.load2.setVisibility(View.GONE);
                    }
                } else {
                    holder.load0.setVisibility(View.VISIBLE);
                }

                // Recycled cards still hold the rows of the item they showed before, so both
                // containers are emptied before new rows are added.
                container.removeAllViews();
                commentContainer.removeAllViews();
                int hasComment = 0;

                int colorLight = context.getResources().getColor(R.color.text_light_gray);
                int grayLight = context.getResources().getColor(R.color.row_light_gray);
                // Counts only the package rows actually added, so row colours alternate: odd rows
                // are white and even rows use text_light_gray.
                int count = 1;

                for (ItineraryPackage pack : itineraryItem.packages) {

                    // Package rows are added only for STOP items. An arrived item of any other
                    // type ends up with empty summary and comment containers.
                    if (!itineraryItem.item_type.equalsIgnoreCase("STOP")) {
                        continue;
                    }

                    View summaryBody = context.getLayoutInflater().inflate(R.layout.itinerary_package_row, parent, false);

                    if (count % 2 == 1) {
                        summaryBody.setBackgroundColor(Color.WHITE);
                    } else {
                        summaryBody.setBackgroundColor(colorLight);
                    }

                    TextView pack_col1 = summaryBody.findViewById(R.id.col1);
                    TextView pack_col2 = summaryBody.findViewById(R.id.col2);
                    TextView pack_col3 = summaryBody.findViewById(R.id.col3);
                    TextView pack_col4 = summaryBody.findViewById(R.id.col4);
                    View detail_button = summaryBody.findViewById(R.id.detail_button);
                    final FrameLayout detail_summary = summaryBody.findViewById(R.id.detail_summary);

                    pack_col1.setText(pack.getDocument_id());
                    pack_col2.setText(pack.getLoad());

                    // col3 and col4 follow the hasLoad1 and hasLoad2 flags for the whole item, so
                    // all package rows show the same columns.
                    if (hasLoad1) {
                        pack_col3.setVisibility(View.VISIBLE);
                        pack_col3.setText(pack.getLoad1());
                    } else {
                        pack_col3.setVisibility(View.GONE);
                    }

                    if (hasLoad2) {
                        pack_col4.setVisibility(View.VISIBLE);
                        pack_col4.setText(pack.getLoad2());
                    } else {
                        pack_col4.setVisibility(View.GONE);
                    }

                    // Packages with demand details get a nested table in detail_summary and a
                    // button to expand it. The layered background's shape_accent layer and the
                    // header are tinted with the accent colour.
                    if (pack.demand_details != null && pack.demand_details.length > 0) {
                        View demand_detail = context.getLayoutInflater().inflate(R.layout.itinerary_demand_detail_body, parent, false);

                        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) demand_detail.getBackground()).findDrawableByLayerId(R.id.shape_accent);
                        Style.drawableAccent(shape, sessionData);

                        LinearLayout demand_body = demand_detail.findViewById(R.id.demand_body);

                        View demand_header = demand_detail.findViewById(R.id.demand_header);
                        Style.backgroundAccent(demand_header, sessionData);

                        int demand_count = 1;
                        for (ItineraryDemandDetail itineraryDemandDetail : pack.demand_details) {
                            View view_demand = context.getLayoutInflater().inflate(R.layout.itinerary_demand_detail_row_display, parent, false);

                            // Demand rows alternate white and row_light_gray, counted from 1
                            // inside each package.
                            if (demand_count % 2 == 1) {
                                view_demand.setBackgroundColor(Color.WHITE);
                            } else {
                                view_demand.setBackgroundColor(grayLight);
                            }

                            TextView demand_desc = view_demand.findViewById(R.id.demand_desc);
                            TextView demand_quan = view_demand.findViewById(R.id.demand_quan);
                            TextView demand_unit = view_demand.findViewById(R.id.demand_unit);

                            demand_desc.setText(itineraryDemandDetail.description);
                            demand_quan.setText(itineraryDemandDetail.quantity + "");
                            demand_unit.setText(itineraryDemandDetail.measurement_unit);
                            demand_body.addView(view_demand);
                            demand_count++;
                        }

                        detail_summary.addView(demand_detail);

                        // The button background is cast to GradientDrawable, so the image_button
                        // layout needs a shape background.
                        View imageButton = detail_button.findViewById(R.id.image_button);
                        GradientDrawable shape_button = (GradientDrawable) imageButton.getBackground();
                        Style.drawableAccent(shape_button, sessionData);

                        detail_button.setVisibility(View.VISIBLE);
                        // Each package row gets its own listener, bound to that row's summary and
                        // button.
                        detail_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setDetailDemandItemsDisplay(detail_summary, detail_button);
                            }
                        });
                    } else {
                        detail_button.setVisibility(View.GONE);
                    }

                    container.addView(summaryBody);

                    // Packages with comments add a row pairing the document id with the text, and
                    // hasComment counts these rows to decide whether the comments section is
                    // shown.
                    if (pack.getComments() != null && !pack.getComments().isEmpty()) {
                        hasComment++;
                        View comment_body = context.getLayoutInflater().inflate(R.layout.itinerary_comment_row, parent, false);

                        TextView comment_id = comment_body.findViewById(R.id.comment_id);
                        TextView comment_txt = comment_body.findViewById(R.id.comment_text);

                        comment_id.setText(pack.getDocument_id());
                        comment_txt.setText(pack.getComments());

                        commentContainer.addView(comment_body);
                    }

                    DeliveryEvent event = pack.getLastDeliveryEvent();

                    Util.logError("LISTVIEWADAPTER PACK: " + pack.title, (event == null) + "");
                    count++;
                }

                // The comments section is shown only when at least one package added a comment
                // row.
                holder.comments.setVisibility((hasComment == 0) ? View.GONE : View.VISIBLE);
            } else {
                holder.load0.setVisibility(View.GONE);
                holder.load.setVisibility(View.GONE);
                holder.load1.setVisibility(View.GONE);
                holder.load2.setVisibility(View.GONE);
            }

            // Documents and stop buttons are hidden for every type here. The default branch below
            // shows them again, so depot items never display them.
            holder.documents.setVisibility(View.GONE);
            holder.stopButtons.setVisibility(View.GONE);

            // The depot types reuse the single atDepot button, told apart only by the event code
            // in its tag.
            switch (itineraryItem.item_type) {
                case "DEPOT":
                    holder.depotButtons.setVisibility(View.VISIBLE);
                    holder.atDepot.setText(R.string.init_route);
                    // The tag holds the event code. clickListener reads it as an int and passes it
                    // to tryEvent.
                    holder.atDepot.setTag(ItineraryActivity.EVENT_START);
                    holder.atDepot.setOnClickListener(clickListener);
                    break;
                case "RETURN_TO_DEPOT":
                    holder.depotButtons.setVisibility(View.VISIBLE);
                    holder.atDepot.setText(R.string.finish_route);
                    holder.atDepot.setTag(ItineraryActivity.EVENT_FINISH);
                    holder.atDepot.setOnClickListener(clickListener);
                    break;
                default:
                    // Regular stops: before arrival, directions, map and the arrive button are
                    // shown. After arrival these give way to the finished button and, if enabled,
                    // back later.
                    holder.documents.setVisibility((itineraryItem.isArrived() || itineraryItem.item_type.equals("STOP")) ? View.VISIBLE : View.GONE);
                    holder.itinerarySummary.setVisibility((itineraryItem.isArrived() || itineraryItem.item_type.equals("STOP")) ? View.VISIBLE : View.GONE);
                    holder.references.setVisibility((itineraryItem.isArrived() || itineraryItem.item_type.equals("STOP")) ? View.VISIBLE : View.GONE);

                    holder.indications.setVisibility((itineraryItem.isArrived() ? View.GONE : View.VISIBLE));
                    holder.viewMap.setVisibility((itineraryItem.isArrived()) ? View.GONE : View.VISIBLE);
                    holder.depotButtons.setVisibility(View.GONE);
                    holder.stopButtons.setVisibility(View.VISIBLE);
                    // delivery is the at-location button, which sends EVENT_ARRIVE. finished is
                    // the leaving-location button, which opens DeliveryActivity with the item from
                    // its tag.
                    holder.delivery.setEnabled(!itineraryItem.isArrived());
                    holder.delivery.setVisibility((itineraryItem.isArrived()) ? View.GONE : View.VISIBLE);
                    holder.delivery.setTag(itineraryItem);
                    holder.delivery.setOnClickListener(clickListener);
                    holder.finished.setEnabled(itineraryItem.isArrived());
                    holder.finished.setVisibility((itineraryItem.isArrived()) ? View.VISIBLE : View.GONE);
                    holder.finished.setTag(itineraryItem);
                    holder.finished.setOnClickListener(clickListener);

                    // Back later is offered only when the SHOW_BACK_LATER session flag is set, and
                    // then only after arrival.
                    if (sessionData.getBool("SHOW_BACK_LATER")) {
                        holder.backLater.setEnabled(itineraryItem.isArrived());
                        holder.backLater.setVisibility((itineraryItem.isArrived()) ? View.VISIBLE : View.GONE);
                        holder.backLater.setOnClickListener(clickListener);
                    } else {
                        holder.backLater.setEnabled(false);
                        holder.backLater.setVisibility(View.GONE);
                    }

                    break;
            }

        } else {
            if (view == null || checkIsHidden(view)) {
                view = createSmallView(parent);
            }

            // The compact row shows the item title in the contact-name view and reuses the same
            // badge rule as the large card.
            ViewHolderSmall holder = (ViewHolderSmall) view.getTag();
            holder.hours.setText(dateModel.hours);
            holder.minutes.setText(":" + dateModel.minutes);
            holder.ampm.setText(dateModel.ampm);
            holder.date.setText(dateModel.date);
            holder.address.setText(itineraryItem.subtitle);
            holder.contactName.setText(itineraryItem.title);
            holder.badge.setVisibility(View.GONE);

            int numberPackages = itineraryItem.packages.size();
            if (numberPackages > 1) {
                holder.badge.setText(numberPackages + "");
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setText("");
            }
        }

        return view;
    }

    /**
     * Toggles one package's demand table. A plus icon marks it collapsed and a minus icon marks it
     * expanded, and the button is tinted again each time.
     */
    private void setDetailDemandItemsDisplay(View detail_summary, View detail_button) {
        Util.log("CHANGE COLOR: ","changind coolor");
        ImageButton image_btn = detail_button.findViewById(R.id.image_button);
        GradientDrawable shapeButton = (GradientDrawable) image_btn.getBackground();
        Style.drawableAccent(shapeButton, sessionData);

        // The starting visibility of detail_summary comes from the package row layout, so the
        // first tap shows or hides it according to that layout.
        if (detail_summary.getVisibility() == View.VISIBLE) {
            detail_summary.setVisibility(View.GONE);
            image_btn.setImageResource(R.drawable.ic_plus);
        } else {
            detail_summary.setVisibility(View.VISIBLE);
            image_btn.setImageResource(R.drawable.ic_minus);
        }
    }

    /**
     * Inflates the compact row, stores its holder as the view's tag, tints the left block with the
     * primary colour and the badge with the accent colour, and hides am/pm and the badge until
     * getView decides.
     */
    private View createSmallView(ViewGroup parent) {
        View view = context.getLayoutInflater().inflate(R.layout.itinerary_item_small, parent, false);

        ViewHolderSmall holder = new ViewHolderSmall();
        holder.address = view.findViewById(R.id.itinerary_title);
        holder.hours = view.findViewById(R.id.hours);
        holder.minutes = view.findViewById(R.id.minutes);
        holder.ampm = view.findViewById(R.id.ampm);
        holder.date = view.findViewById(R.id.date);
        holder.contactName = view.findViewById(R.id.contact_name);
        holder.badge = view.findViewById(R.id.badge);

        view.setTag(holder);

        View block = view.findViewById(R.id.left_block);
        Style.backgroundPrimary(block, BaseActivity.getSessionData(context));

        holder.ampm.setVisibility(View.GONE);
        holder.badge.setVisibility(View.GONE);

        // The badge background must be a GradientDrawable for this cast to succeed.
        GradientDrawable shape = (GradientDrawable) holder.badge.getBackground();
        Style.drawableAccent(shape, sessionData);

        return view;
    }

    /**
     * Request codes for permission prompts. Only the location code is checked when results come
     * back.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 200;
    private static final int MY_PERMISSIONS_CAMERA = 300;

    /**
     * Opens the map right away if fine location is granted. Otherwise it keeps the clicked view
     * and asks for permission, and onRequestPermissionsResult continues the flow.
     */
    private void checkPermissions(View view) {

        // Cleared first so a view from an earlier, unanswered request is not opened by a later
        // grant.
        tmpView = null;

        boolean hasPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (hasPermissions) {

            openMap(view);

        } else {

            // Remember the clicked view so the map can be opened once permission is granted
            tmpView = view;

            ActivityCompat.requestPermissions(
                    context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

    }

    /**
     * Handles only the location request code, opening the kept view when the first result is
     * granted. A denied request or a missing view is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (tmpView != null) {
                    openMap(tmpView);
                } else {
                    Util.logError("ENTER MAP", "MAP IS NULL");
                }

            } else {
                Util.logError("PERMISO DENEGADO", "LOCATION PERMISSIONS");
            }

        }


    }

    /**
     * Starts MapsActivity for the item stored in the view's tag with request code 11101. If the
     * item has no dm, its arrival time is copied from the first package first, so the map screen
     * has a time to show.
     */
    private void openMap(View view) {

        ItineraryItemNew item = (ItineraryItemNew) view.getTag();
        ItineraryPackage pack = item.getFirstPack();

        if (item.dm == null)
            item.setArrives_at(pack.getArrives_at());

        Intent intent = new Intent(getContext(), MapsActivity.class);
        // putExtra accepts the item only because ItineraryItemNew can be put into an Intent extra,
        // as Serializable or Parcelable.
        intent.putExtra("itinerary-item", item);
        context.startActivityForResult(intent, 11101);

    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // One shared listener for every row button, chosen by view id. Event codes sent to
            // tryEvent: EVENT_ARRIVE at location, EVENT_START and EVENT_FINISH from the depot tag,
            // EVENT_BACK_LATER for back later.
            switch (v.getId()) {
                case R.id.itinerary_button_indications:
                    String geolocation = (String) v.getTag();
                    // Falls back to Google Maps when Waze is not installed
                    try {
                        // The geolocation tag is passed as-is, for example "19.4,-99.1", into the
                        // navigation URI.
                        String uri = "waze://?ll=" + geolocation + "&navigate=yes";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // The fallback names the maps app's component explicitly, so the web URL
                        // opens there instead of in a browser chooser.
                        String uri = "http://maps.google.com/maps?f=d&daddr=" + geolocation;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                        context.startActivity(intent);
                    }
                    break;
                case R.id.itinerary_button_map:
                    checkPermissions(v);
                    break;
                case R.id.itinerary_leaving_location:
                    // Opens the delivery screen with request code 11102. It passes the itinerary
                    // id saved by setCurrentItineraryItem and the item from the button tag.
                    ItineraryItemNew item = (ItineraryItemNew) v.getTag();
                    Intent intent = new Intent(context, DeliveryActivity.class);
                    intent.putExtra("itineraryId", itineraryId);
                    intent.putExtra("itineraryItem", item);
                    context.startActivityForResult(intent, 11102);
                    break;

                case R.id.itinerary_at_location:
                    context.tryEvent(ItineraryActivity.EVENT_ARRIVE);
                    break;
                case R.id.itinerary_at_depot:
                    // Unboxes the event code that getView stored in the tag for DEPOT or
                    // RETURN_TO_DEPOT.
                    int event = (int) v.getTag();
                    context.tryEvent(event);
                    break;
                case R.id.itinerary_back_later:
                    context.tryEvent(ItineraryActivity.EVENT_BACK_LATER);
                    break;
                case R.id.call_button:
                    // Uses currentItineraryItem, so this depends on setCurrentItineraryItem having
                    // run before the card was shown.
                    context.call(currentItineraryItem.getContact_phone());
                    break;
                case R.id.send_email_button:
                    context.sendEmail(currentItineraryItem.contact_email);
                    break;
            }
        }
    };

    /**
     * Moves the large card to a position and records the itinerary id used by the delivery screen.
     * A position out of range, such as -1 from indexOf, is ignored with no change.
     * notifyDataSetChanged rebuilds rows so the new position gets the large layout.
     */
    public void setCurrentItineraryItem(int position, String id) {
        if (values != null && !values.isEmpty() && position >= 0 && position < values.size()) {
            this.currentItineraryItem = values.get(position);
            this.currentItineraryPos = position;
            this.itineraryId = id;
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds values with only the items that match text and returns true if any item was left
     * out. Example: 5 items with 2 matches leave 2 rows and return true. An empty text adds
     * nothing, so the shown list ends up empty. The large card is then put on the first remaining
     * row.
     */
    public boolean searchItem(String text) {
        values.clear();

        for (int i = 0; i < stackValues.size(); i++) {

            ItineraryItemNew item = stackValues.get(i);

            if (!TextUtils.isEmpty(text)) {

                if (isFiltered(text, item)) {
                    // Indexes here are positions in stackValues, while checkCurrentItem compares
                    // them with currentItineraryPos and bounds them by values.
                    checkCurrentItem(i);
                } else {
                    values.add(item);
                }

            }
        }

        setCurrentItineraryItem(0, itineraryId);

        notifyDataSetChanged();

        return (stackValues.size() != values.size());

    }

    /**
     * Refills values with every item from stackValues, undoing searchItem.
     */
    public void ReverseSearch() {
        values.clear();

        for (ItineraryItemNew item : stackValues) {
            values.add(item);
        }

        // The large card goes back to the current item's own position, so call and email act on
        // the item it shows.
        setCurrentItineraryItem(values.indexOf(currentItineraryItem), itineraryId);
        notifyDataSetChanged();
    }

    /**
     * Inflates the large card, caches every child in a ViewHolderLarge tag and applies session
     * colours once per inflated view. Per-item values are left for getView to set.
     */
    private View createLargeView(Activity context, ViewGroup parent) {
        View view = context.getLayoutInflater().inflate(R.layout.itinerary_item_large, parent, false);

        ViewHolderLarge holder = new ViewHolderLarge();
        holder.hours = view.findViewById(R.id.hours);
        holder.minutes = view.findViewById(R.id.minutes);
        holder.ampm = view.findViewById(R.id.ampm);
        holder.date = view.findViewById(R.id.date);
        holder.address = view.findViewById(R.id.itinerary_title);
        holder.badge = view.findViewById(R.id.badge);
        holder.references = view.findViewById(R.id.references);
        holder.reference = view.findViewById(R.id.itinerary_reference);
        holder.title = view.findViewById(R.id.main_title);
        holder.contactName = view.findViewById(R.id.contact_name);
        holder.call = view.findViewById(R.id.call_button);
        holder.sendEmail = view.findViewById(R.id.send_email_button);
        holder.indications = view.findViewById(R.id.itinerary_button_indications);
        holder.viewMap = view.findViewById(R.id.itinerary_button_map);
        holder.depotButtons = view.findViewById(R.id.depot_buttons);
        holder.stopButtons = view.findViewById(R.id.stop_buttons);
        holder.delivery = view.findViewById(R.id.itinerary_at_location);
        holder.finished = view.findViewById(R.id.itinerary_leaving_location);
        holder.atDepot = view.findViewById(R.id.itinerary_at_depot);
        holder.backLater = view.findViewById(R.id.itinerary_back_later);

        holder.load0 = view.findViewById(R.id.load0);
        holder.load = view.findViewById(R.id.load);
        holder.load1 = view.findViewById(R.id.load1);
        holder.load2 = view.findViewById(R.id.load2);
        holder.card_info = view.findViewById(R.id.card_info);
        holder.documents = view.findViewById(R.id.documents);
        holder.itinerarySummary = view.findViewById(R.id.itinerary_summary);
        holder.itinerarySummaryBody = view.findViewById(R.id.itinerary_summary_body);
        holder.comments = view.findViewById(R.id.comments);
        holder.itineraryComments = view.findViewById(R.id.itinerary_comments);
        holder.contact_image = view.findViewById(R.id.contact_image);
        holder.storageImage = view.findViewById(R.id.itinerary_imageView);
        holder.storageImageClose = view.findViewById(R.id.itinerary_imageView_close);
        holder.top_block = view.findViewById(R.id.top_block);

        view.setTag(holder);

        holder.ampm.setVisibility(View.GONE);

        // Each background below is cast to GradientDrawable, so the large layout must give these
        // views shape backgrounds or the cast will throw.
        Style.floatingButton(holder.indications, sessionData);
        Style.floatingButton(holder.viewMap, sessionData);

        GradientDrawable shape = (GradientDrawable) holder.delivery.getBackground();
        Style.drawableAccent(shape, sessionData);

        shape = (GradientDrawable) holder.finished.getBackground();
        Style.drawableAccent(shape, sessionData);

        shape = (GradientDrawable) holder.atDepot.getBackground();
        Style.drawableAccent(shape, sessionData);

        shape = (GradientDrawable) holder.badge.getBackground();
        Style.drawableAccent(shape, sessionData);

        shape = (GradientDrawable) holder.top_block.getBackground();
        Style.drawablePrimary(shape, sessionData);

        // The card's own background gets a stroke of width 1 in the dark primary colour.
        shape = (GradientDrawable) view.getBackground();
        Style.strokeDarkPrimary(1, shape, sessionData);

        return view;
    }

    /**
     * Stores the arrival value on the package and redraws the list, so buttons and sections that
     * depend on arrival are refreshed.
     */
    public void updateItemArrived(ItineraryPackage item, int arrived) {
        item.arrived = arrived;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the filtered list, not stackValues, so ListView positions match indexes into
        // values.
        return values.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the current position is LARGE, and every other row is SMALL.
        return currentItineraryPos == position ? LARGE : SMALL;
    }

    /**
     * The position is an index into the shown, possibly filtered list.
     */
    public ArrayList<String> getItineraryItemDBId(int position) {
        return values.get(position).db_ids;
    }

    /**
     * Two view types, matching LARGE and SMALL, so ListView keeps a separate recycle pool for each
     * layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
