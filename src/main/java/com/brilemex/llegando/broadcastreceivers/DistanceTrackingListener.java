package com.brilemex.llegando.broadcastreceivers;

/**
 * Screens and the location service that react to the arrival checks of DistanceMeasurement.
 */
public interface DistanceTrackingListener {

    /**
     * The selected stop is close; its warning waits under DistanceMeasurement.PENDING_WARNING.
     */
    void onShowDistanceWarning();

    void onServiceStarted();

    /**
     * Another stop, not the selected one, is close. The argument is the dbId of one of its items.
     */
    void onShowNextStopDistanceWarning(String stopId);
}
