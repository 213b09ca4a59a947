package com.norteto.dask.cloud2ecr.Hotelizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Charge built per document by HotelizerChargeBuilder, which leaves accommodation_id null and
 * fills both lists.
 */
public class HotelizerCharge {

    /**
     * Null when the charge is not tied to an accommodation.
     */
    public Integer accommodation_id = null;

    /**
     * Fiscal date
     */
    public String fiscal_date;

    /**
     * Fiscal date plus time, when a time is known
     */
    public String due_date;

    /**
     * Custom reference identifier (order number)
     */
    public String order_no;

    /**
     * Unique id (int) derived from a guid
     */
    public int unique_id;

    public String guid;

    public List<HotelizerChargeProduct> products = new ArrayList<>();
    public List<HotelizerChargePayment> payments = new ArrayList<>();
}
