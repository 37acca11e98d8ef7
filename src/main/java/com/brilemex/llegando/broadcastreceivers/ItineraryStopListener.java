package com.brilemex.llegando.broadcastreceivers;

import java.util.ArrayList;

public interface ItineraryStopListener {

    /**
     * The dbIds of the items of the stop now selected on the route screen.
     */
    void onStopIdUpdated(ArrayList<String> ids);
}
