/*
 * Groups one or more route items at one place into a stop for the screens. The public constructor
 * takes the first item and copies the stop's display fields from its JSON. addPackage appends each
 * later item as another ItineraryPackage. Through a Parcel only the packages, arrived and
 * arrives_at are written, and CREATOR rebuilds the stop from the first package, so every other
 * field is derived again from that package's JSON.
 */
package com.brilemex.llegando.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One stop as the screens show it: consecutive route items of one place, each one a package. The
 * stop's own fields come from its first item. Through a Parcel it travels as its packages plus
 * its arrived state and arrival time.
 */
public class ItineraryItemNew implements Parcelable {
    /**
     * This is the dbId of the first package; warningAction in BaseActivity passes it on as the
     * stop id.
     */
    public String id;
    public String nid;
    public String itinerary_id;
    public String title;
    public String subtitle;
    public String name;
    public String address;
    public String reference;
    public String contact_name;
    public String contact_email;
    public String contact_image;
    public String storage_image;
    public String item_type;
    public String geolocation;
    public Location location;
    public int arrived;
    public DateModel dm;
    public ArrayList<ItineraryPackage> packages = new ArrayList<>();
    public ArrayList<String> db_ids = new ArrayList<>();
    /**
     * This is only read through getContact_phone, which turns an empty value into null.
     */
    private String contact_phone;
    private String arrives_at;

    public ItineraryItemNew(ItineraryItem item) {
        this(new ItineraryPackage(item));
    }

    /**
     * Every display field comes from the first package's JSON. Packages added later never change
     * them.
     */
    private ItineraryItemNew(ItineraryPackage first) {
        JSONObject data = first.item.data;
        id = first.dbId;
        itinerary_id = first.item.itinerary_id;
        item_type = first.item.item_type;
        geolocation = first.item.geolocation;
        arrived = first.arrived;
        nid = data.optString("nid");
        title = data.optString("title");
        subtitle = data.optString("subtitle");
        name = data.optString("name");
        address = data.optString("address");
        reference = data.optString("reference");
        contact_name = data.optString("contact_name");
        contact_email = data.optString("contact_email");
        contact_phone = data.optString("contact_phone");
        contact_image = data.optString("contact_image");
        storage_image = data.optString("storage_image");
        // geolocation must read "lat,lon". For example "19.43,-99.13" gives latitude 19.43 and
        // longitude -99.13. A value without a comma, or with parts that are not numbers, throws
        // here.
        String[] latLon = geolocation.split(",");
        // The Location gets an empty provider name because it only carries coordinates for
        // distance use.
        location = new Location("");
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        add(first);
    }

    /**
     * Adds the next item of the same place as one more package of this stop.
     */
    public void addPackage(ItineraryItem item) {
        add(new ItineraryPackage(item));
    }

    /**
     * packages and db_ids are only ever added to together here, so index i of each list refers to
     * the same item.
     */
    private void add(ItineraryPackage pkg) {
        packages.add(pkg);
        db_ids.add(pkg.dbId);
    }

    public ItineraryPackage getFirstPack() {
        // The list is never empty, because both constructors add the first package.
        return packages.get(0);
    }

    public ArrayList<ItineraryPackage> getPackages() {
        return packages;
    }

    public boolean isArrived() {
        // Only 1 counts as arrived, the same rule that ItineraryItem applies to the stored value.
        return arrived == 1;
    }

    public void setArrived(int arrived) {
        this.arrived = arrived;
    }

    public void setArrives_at(String arrives_at) {
        this.arrives_at = arrives_at;
        // Each call also rebuilds dm; text that does not parse leaves its parts empty.
        dm = new DateModel(arrives_at);
    }

    /**
     * The contact's phone, or null when the route gives none.
     */
    public String getContact_phone() {
        // optString gives "" for a missing key, so a route without a phone makes this return null.
        return contact_phone.isEmpty() ? null : contact_phone;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel: packages, then arrived, then arrives_at.
        dest.writeTypedList(packages);
        dest.writeInt(arrived);
        // arrives_at is null when setArrives_at was never called, and a null string is written as
        // null.
        dest.writeString(arrives_at);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItineraryItemNew> CREATOR = new Creator<ItineraryItemNew>() {
        @Override
        public ItineraryItemNew createFromParcel(Parcel in) {
            ArrayList<ItineraryPackage> packages = in.createTypedArrayList(ItineraryPackage.CREATOR);
            // The first package supplies the display fields, as in the public constructor. The
            // other packages follow in their written order.
            ItineraryItemNew stop = new ItineraryItemNew(packages.get(0));
            for (int i = 1; i < packages.size(); i++) {
                stop.add(packages.get(i));
            }
            // arrived is read after the packages and overrides the first package's value, because
            // setArrived may have changed the stop after it was built.
            stop.arrived = in.readInt();
            String arrivesAt = in.readString();
            // Skipping null leaves dm null, as on a stop whose arrival time was never set.
            if (arrivesAt != null) {
                stop.setArrives_at(arrivesAt);
            }
            return stop;
        }

        @Override
        public ItineraryItemNew[] newArray(int size) {
            return new ItineraryItemNew[size];
        }
    };
}
