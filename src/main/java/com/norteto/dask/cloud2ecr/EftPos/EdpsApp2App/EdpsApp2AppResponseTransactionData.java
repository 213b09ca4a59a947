/*
 * Transaction figures in a response. The parser reads amount, tip, sequenceNo, referenceNo,
 * authorizationCode and acquirerSignature, and leaves type, installments, totalAmount and batchNo
 * unused.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppResponseTransactionData {
    public String type;
    public int amount;
    public int tip;
    public int installments;
    public int totalAmount;
    public int batchNo;
    public int sequenceNo;
    public String referenceNo;
    public String authorizationCode;
    public String acquirerSignature;
}
