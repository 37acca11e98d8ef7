/*
 * Turns the "status" extra of each status broadcast into one call on the listener given at
 * construction.
 */
package com.brilemex.llegando.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.llegando.NOTIFY_STATUS from PendingDataService and DowloadService. The "status"
 * extra says which of them ended and how.
 */
public class PendingDataStateReceiver extends BroadcastReceiver {

    private final PendingDataListener listener;

    public PendingDataStateReceiver(PendingDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Four known status strings map to four callbacks. A missing or unknown status calls
        // nothing.
        String status = intent.getStringExtra("status");
        if ("success".equals(status)) {
            // network is false when the broadcast leaves the extra out.
            listener.onSuccess(intent.getBooleanExtra("network", false));
        } else if ("failure".equals(status)) {
            listener.onFailure();
        } else if ("download_success".equals(status)) {
            listener.onDownloadSuccess();
        } else if ("download_failure".equals(status)) {
            listener.onDownloadFailure();
        }
    }
}
