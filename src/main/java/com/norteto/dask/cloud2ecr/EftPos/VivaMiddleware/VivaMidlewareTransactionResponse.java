/*
 * Holds the outcome of one cloud session in public fields, one field per reply key of the same
 * name. success and abortOperation give the result, the id and code fields identify the card
 * transaction, and amount, tipAmount and installments are plain integers, while the reference
 * numbers and eventId are longs.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

/**
 * A cloud session's result, as returned by sessions/{id} and the session list.
 */
public class VivaMidlewareTransactionResponse {

    public boolean success;
    public boolean abortOperation;
    public String message;
    public String transactionId;
    public String aadeTransactionId;
    public String tid;
    public String verificationMethod;
    public String transactionDateTime;
    public String authorizationId;
    public String panEntryMode;
    public String aid;
    public String applicationLabel;
    public String primaryAccountNumberMasked;
    public String orderCode;
    public String shortOrderCode;
    public String sessionId;
    public String cashRegisterId;
    public long retrievalReferenceNumber;
    public long referenceNumber;
    public long eventId;
    public int amount;
    public int tipAmount;
    public int installments;
    public int transactionTypeId;
}
