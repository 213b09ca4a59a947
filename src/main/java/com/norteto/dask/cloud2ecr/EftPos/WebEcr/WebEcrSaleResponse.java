package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of txninit. Status 3 with Result 1 is an approved, completed transaction.
 */
public class WebEcrSaleResponse
{
    @SerializedName(value = "Id", alternate = "id")
    public String Id;
    public String TransactionId;
    public String Amount;
    public String TipAmount;
    public int Status;
    public int Result;
    public WebEcrTransactionData Transaction;
}
