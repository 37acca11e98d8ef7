/*
 * Holds one delivery event with its photo and signature paths, and is Parcelable so it can pass
 * between screens. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them.
 */
package com.brilemex.llegando.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A stored delivery event of one route item with its photos (and, when a caller reads them, the
 * item's signatures). It travels with its package through Intents.
 */
public class DeliveryEvent implements Parcelable {
    public int id;
    public String itinerary_item_id;
    public String status;
    public String reason;
    public String comment;
    public String demands;
    public String date;
    public String location;
    public String contact_name;
    public String contact_national_nid;
    public ArrayList<String> photosPaths;
    public ArrayList<String> signaturePaths;

    public DeliveryEvent() {
    }

    /**
     * The read order must match writeToParcel field by field. A new field has to go at the same
     * place in both methods, or every later value is read into the wrong field.
     */
    protected DeliveryEvent(Parcel in) {
        id = in.readInt();
        itinerary_item_id = in.readString();
        status = in.readString();
        reason = in.readString();
        comment = in.readString();
        demands = in.readString();
        date = in.readString();
        location = in.readString();
        contact_name = in.readString();
        contact_national_nid = in.readString();
        // createStringArrayList returns null when a null list was written, so both path lists can
        // come back null.
        photosPaths = in.createStringArrayList();
        signaturePaths = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(itinerary_item_id);
        dest.writeString(status);
        dest.writeString(reason);
        dest.writeString(comment);
        dest.writeString(demands);
        dest.writeString(date);
        dest.writeString(location);
        dest.writeString(contact_name);
        dest.writeString(contact_national_nid);
        // writeStringList accepts null and records it, so a null list survives the round trip as
        // null.
        dest.writeStringList(photosPaths);
        dest.writeStringList(signaturePaths);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The framework calls this CREATOR to rebuild events and arrays of events from a Parcel.
     */
    public static final Creator<DeliveryEvent> CREATOR = new Creator<DeliveryEvent>() {
        @Override
        public DeliveryEvent createFromParcel(Parcel in) {
            return new DeliveryEvent(in);
        }

        @Override
        public DeliveryEvent[] newArray(int size) {
            return new DeliveryEvent[size];
        }
    };
}
