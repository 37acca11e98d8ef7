/*
 * Turns one ItineraryItem into the package form the screens use. The constructor reads ids,
 * contact, load fields, comments and demand details from the item's parsed JSON, and keeps the
 * item for its documents and for parceling. Through a Parcel only the item's raw fields and the
 * last delivery event are written. createFromParcel builds a new ItineraryItem from them, so every
 * other field is parsed again from the JSON.
 */
package com.brilemex.llegando.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One route item as a package of a stop. It is read from the item's JSON; through a Parcel it
 * travels as that item (JSON, ids, arrived) plus its last delivery event.
 */
public class ItineraryPackage implements Parcelable {
    public int itinerary_item_id;
    public String dbId;
    public String document_id;
    public String title;
    public String contact_name;
    public String contact_national_nid;
    public String arrives_at;
    public int arrived;
    public ItineraryDemandDetail[] demand_details;
    /**
     * hasDocumemtUrl and writeToParcel both reach the source row through this field. It is
     * package-private so ItineraryItemNew can read item.data.
     */
    final ItineraryItem item;
    private String load, load1, load2, comments;
    private DeliveryEvent lastDeliveryEvent;

    public ItineraryPackage(ItineraryItem item) {
        this.item = item;
        JSONObject data = item.data;
        dbId = item.dbId;
        // The boolean is stored as 1 or 0 so it can be written to a Parcel as an int.
        arrived = item.arrived ? 1 : 0;
        // optInt also parses numeric text, so "itinerary_item_id": "42" gives 42. A missing or
        // non-numeric value gives 0.
        itinerary_item_id = data.optInt("itinerary_item_id");
        document_id = data.optString("document_id");
        title = data.optString("title");
        contact_name = data.optString("contact_name");
        contact_national_nid = data.optString("contact_national_nid");
        arrives_at = data.optString("arrives_at");
        load = data.optString("load");
        load1 = data.optString("load1");
        load2 = data.optString("load2");
        comments = data.optString("comments");
        // demand_details stays null when the JSON has no array, so callers can get null rather
        // than an empty array.
        JSONArray details = data.optJSONArray("demand_details");
        if (details != null) {
            demand_details = new ItineraryDemandDetail[details.length()];
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                // A detail missing demand_detail_id or quantity gets 0 for it, and missing text
                // fields get "".
                demand_details[i] = new ItineraryDemandDetail(detail.optInt("demand_detail_id"), detail.optInt("quantity"),
                        detail.optString("description"), detail.optString("measurement_unit"));
            }
        }
    }

    public String getDocument_id() {
        return document_id;
    }

    public String getLoad() {
        return load;
    }

    public String getLoad1() {
        return load1;
    }

    public String getLoad2() {
        return load2;
    }

    public String getComments() {
        return comments;
    }

    public String getArrives_at() {
        return arrives_at;
    }

    public String getContactName() {
        return contact_name;
    }

    public String getContactNationalNid() {
        return contact_national_nid;
    }

    /**
     * True when one of the package's documents can be downloaded.
     */
    public boolean hasDocumemtUrl() {
        // This checks only this item's own documents, whereas ItineraryItem.documentForDownload is
        // a shared flag across all items built.
        for (DocumentUrl document : item.documents) {
            if (!document.url.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public DeliveryEvent getLastDeliveryEvent() {
        return lastDeliveryEvent;
    }

    public void setLastDeliveryEvent(DeliveryEvent lastDeliveryEvent) {
        this.lastDeliveryEvent = lastDeliveryEvent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These fields are written in the order of the ItineraryItem constructor's arguments, and
        // createFromParcel reads them back in that same order.
        dest.writeString(dbId);
        dest.writeString(item.itinerary_id);
        dest.writeString(item.json);
        // This writes the package's arrived, not item.arrived. On reading it becomes the new
        // item's flag and, from that, this package's value.
        dest.writeInt(arrived);
        dest.writeInt(item.tracking_state);
        // A null event is allowed and comes back as null.
        dest.writeParcelable(lastDeliveryEvent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItineraryPackage> CREATOR = new Creator<ItineraryPackage>() {
        @Override
        public ItineraryPackage createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the five reads match the five writes in
            // order. The rebuilt item parses the JSON again and can set
            // ItineraryItem.documentForDownload again.
            ItineraryPackage pkg = new ItineraryPackage(new ItineraryItem(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt()));
            // The class loader of DeliveryEvent is passed so readParcelable can find its CREATOR.
            pkg.lastDeliveryEvent = in.readParcelable(DeliveryEvent.class.getClassLoader());
            return pkg;
        }

        @Override
        public ItineraryPackage[] newArray(int size) {
            return new ItineraryPackage[size];
        }
    };
}
