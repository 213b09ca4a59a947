/*
 * Holds one payment of a charge: option id, amount and a currency defaulting to EUR.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

public class HotelizerChargePayment {

    public int payment_option_id;

    public double amount;

    /**
     * Currency code. Default: EUR
     */
    public String currency = "EUR";
}
