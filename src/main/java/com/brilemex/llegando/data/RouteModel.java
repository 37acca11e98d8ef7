package com.brilemex.llegando.data;

/**
 * Header of the route answer of the server, read with Gson.
 */
public class RouteModel {
    public String itinerary_route_id;
    public String route_version;
    public String ends_at;
    public String friendly_id;
}
