/*
 * Gson model of the transaction object inside the SoftPOS responseBody, with each JSON key given
 * by SerializedName. Numeric and boolean fields are primitives, so a key missing from the reply
 * leaves 0 or false rather than null. Amounts arrive as doubles. The helper reads only
 * retrievalReferenceNumber directly.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

import com.google.gson.annotations.SerializedName;

public class EpayTransaction {

    @SerializedName("sca_type")
    public int scaType;

    @SerializedName("payment_method")
    public int paymentMethod;

    @SerializedName("action_code")
    public int actionCode;

    @SerializedName("operation")
    public String operation;

    @SerializedName("surcharge_amount")
    public double surchargeAmount;

    @SerializedName("application_id")
    public String applicationId;

    @SerializedName("add_date")
    public String addDate;

    @SerializedName("message")
    public String message;

    @SerializedName("voidable")
    public boolean voidable;

    @SerializedName("status")
    public int status;

    @SerializedName("amount")
    public double amount;

    @SerializedName("tip_amount")
    public double tipAmount;

    @SerializedName("card_type")
    public String cardType;

    @SerializedName("card")
    public String card;

    @SerializedName("currency")
    public String currency;

    @SerializedName("isTransaction3D")
    public boolean isTransaction3D;

    @SerializedName("refundable_amount")
    public double refundableAmount;

    @SerializedName("auth_code")
    public String authCode;

    @SerializedName("instalments_number")
    public int instalmentsNumber;

    @SerializedName("stan")
    public String stan;

    @SerializedName("mid")
    public String mid;

    @SerializedName("retrieval_reference_number")
    public String retrievalReferenceNumber;

    @SerializedName("tid")
    public String tid;

    @SerializedName("transaction_key")
    public String transactionKey;

    /**
     * Without SerializedName, Gson matches this to a JSON key spelled exactly aadeTransactionId.
     */
    public String aadeTransactionId;
}
