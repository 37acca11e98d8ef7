package com.brilemex.llegando.data;

/**
 * Quantity reported for one demand detail of a package.
 */
public class DemandDetail {
    public int demand_detail_id;
    public int quantity;

    public DemandDetail(int demand_detail_id, int quantity) {
        this.demand_detail_id = demand_detail_id;
        this.quantity = quantity;
    }
}
