package com.norteto.dask.cloud2ecr.Hotelizer;

/**
 * One payment per guid and code; amount is the sum of all matching rows.
 */
class HioPayment {
    public int hotelizerPaymentId; //INVOICE OBJECT FIELD: "payment_option_id": 12345
    public double amount;
}
