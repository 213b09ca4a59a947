/*
 * Gson model for a payment method entry; each field is bound to the JSON key named in its
 * annotation.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import com.google.gson.annotations.SerializedName;

public class HotelizerPaymentMethodItem {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("payment_type")
    public String paymentType;

    @SerializedName("credit_card_type")
    public String creditCardType;
}
