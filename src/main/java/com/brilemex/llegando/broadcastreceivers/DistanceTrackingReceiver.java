package com.brilemex.llegando.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.brilemex.llegando.DISTANCE_TRACKING_UPDATE from LocationService. The "parameter"
 * extra is a command or, for any other value, the dbId of a stop that is close.
 */
public class DistanceTrackingReceiver extends BroadcastReceiver {

    private final DistanceTrackingListener listener;

    public DistanceTrackingReceiver(DistanceTrackingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String parameter = intent.getStringExtra("parameter");
        if ("com.brilemex.llegando.COMMAND_DISTANCE_UPDATE".equals(parameter)) {
            listener.onShowDistanceWarning();
        } else if ("com.brilemex.llegando.COMMAND_SERVICE_STARTED".equals(parameter)) {
            listener.onServiceStarted();
        } else {
            listener.onShowNextStopDistanceWarning(parameter);
        }
    }
}
