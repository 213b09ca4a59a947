/*
 * Gson fills these public fields from a WebEcr reply. The int amounts default to 0 when a key is
 * missing, while Approved is a Boolean, so a missing key leaves it null rather than false.
 */
package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import com.google.gson.annotations.SerializedName;

/**
 * Card transaction details of a WebEcr reply. Amounts are in cents.
 */
public class WebEcrTransactionData
{
    /**
     * Reading accepts either "Id" or "id" as the key.
     */
    @SerializedName(value = "Id", alternate = "id")
    public String Id;
    public String AuthCode;
    public String RRN;
    public String Timestamp;
    public String CardPAN;
    public String CardType;
    public String TID;
    public String MID;
    public String HostResponseCode;
    public int Amount;
    public int TipAmount;
    public int BatchNumber;
    public int Instalments;
    public int PaymentType;
    public int PosEntryMode;
    public Boolean Approved;
}
