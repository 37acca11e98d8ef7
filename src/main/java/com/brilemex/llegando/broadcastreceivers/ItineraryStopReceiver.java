package com.brilemex.llegando.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.brilemex.llegando.STOP_ID_UPDATE, sent by ItineraryActivity when a stop is
 * selected, with the stop's dbIds in the "stop" extra.
 */
public class ItineraryStopReceiver extends BroadcastReceiver {

    private final ItineraryStopListener listener;

    public ItineraryStopReceiver(ItineraryStopListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onStopIdUpdated(intent.getStringArrayListExtra("stop"));
    }
}
