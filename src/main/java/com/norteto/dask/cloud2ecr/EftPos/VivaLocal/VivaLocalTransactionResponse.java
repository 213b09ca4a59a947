/*
 * Gson target for the saleResponse object inside a session reply. Fields missing from the JSON
 * keep Java defaults (0, false or null), and Sale and Refund copy these as they are.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaLocal;

public class VivaLocalTransactionResponse {

    public boolean isSuccess;
    public String message;
    public long referenceNumber;
    public long retrievalReferenceNumber;
    public String authorizationId;
    public long eventId;
    public int transactionTypeId;
    public String transactionId;
    /**
     * When this is null, Sale and Refund report transactionId in its place.
     */
    public String aadeTransactionId;
    public String transactionDate;
    public boolean merchantApproved;
    public int installments;
    public String orderCode;
    public String shortOrderCode;
    public String tid;
    public String panEntryMode;
    public String verificationMethod;
    public String aid;
    public String primaryAccountNumberMasked;
    public boolean isAbortRequested;
    public String applicationLabel;
    public int tipAmount;
    public int amount;
}
