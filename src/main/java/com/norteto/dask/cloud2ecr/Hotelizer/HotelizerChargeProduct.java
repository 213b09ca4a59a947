/*
 * Holds one product of a charge; HotelizerChargeBuilder fills it from a HioLine, copying net into
 * gross_value and adding at most one tax id.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.ArrayList;
import java.util.List;

public class HotelizerChargeProduct {

    public String name;

    /**
     * Can be null
     */
    public String description;

    /**
     * Optional external code (product id)
     */
    public String external_code;

    public int service_id;

    public double quantity;
    public double price;
    public double gross_value;

    public String currency = "EUR";

    public List<Integer> taxes = new ArrayList<>();
}
