package com.brilemex.llegando.network;

import android.content.Context;

import com.brilemex.llegando.activities.BaseActivity;

/**
 * Reverse geocoding for the photo stamp: GET GEOCODING_URL?lat=..&lon=.., answered with
 * {"hits":[{"city": ...}]}.
 */
public class GetCityRequest extends HttpRequest {

    public GetCityRequest(Context context, double lat, double lon, HttpRequestListener listener, String type) {
        super("GET", BaseActivity.getSessionData(context).getString("GEOCODING_URL") + "?lat=" + lat + "&lon=" + lon, listener, type);
    }
}
