/*
 * Flattened SoftPOS result built by EpaySoftPosHelper: top-level code, mid, tid and signature, the
 * parsed transaction, and rrn copied from it.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

import com.google.gson.annotations.SerializedName;

public class EpayPayment {
    // Top-level fields
    @SerializedName("resultCode")
    public int resultCode;

    @SerializedName("transaction")
    public EpayTransaction transaction;

    @SerializedName("mid")
    public String mid;

    @SerializedName("tid")
    public String tid;

    @SerializedName("signature")
    public String signature;

    /**
     * Retrieval reference number of the transaction
     */
    public String rrn;
}
