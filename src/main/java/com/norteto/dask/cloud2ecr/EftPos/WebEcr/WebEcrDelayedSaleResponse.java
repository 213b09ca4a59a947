/*
 * Maps one polled transaction intent. Id is read from either "Id" or "id", Status and Result are
 * numeric codes, and the nested TransactionList carries the transaction records as an array.
 */
package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import com.google.gson.annotations.SerializedName;

/**
 * A transaction intent as returned by transactionintent polling.
 */
public class WebEcrDelayedSaleResponse
{
    @SerializedName(value = "Id", alternate = "id")
    public String Id;
    public String TransactionId;
    public int Status;
    public int Result;
    public TransactionList TransactionList;

    public static class TransactionList
    {
        public WebEcrTransactionData[] Transaction;
    }
}
