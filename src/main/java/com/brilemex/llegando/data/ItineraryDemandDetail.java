package com.brilemex.llegando.data;

/**
 * A demand detail as the route gives it: the quantity ordered with its description and unit.
 */
public class ItineraryDemandDetail extends DemandDetail {
    public String description;
    public String measurement_unit;

    public ItineraryDemandDetail(int demand_detail_id, int quantity, String description, String measurement_unit) {
        super(demand_detail_id, quantity);
        this.description = description;
        this.measurement_unit = measurement_unit;
    }
}
