/*
 * Carries the data for one payment request as public mutable fields with no logic. Every string
 * starts null and both boolean flags start false until a caller sets them.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public class PosTransactionRequest {
    public String TransactionData;
    public String Amount;
    public String TipAmount;
    
    public String PosTransactionType;
    public String ProviderId;
    public String ProviderUid;
    public String HioposTransactionId;
    public String SerieNumber;
    public String SessionNumber;
    public String ProviderSignatureTimeStamp;
    public String ProviderClearText;
    public String ProviderSignature;
    public boolean IsPreloaded;
    public boolean IsIrisPayment;
    
    public String NetAmount;
    public String TotalAmount;
    public String VatAmount;
    public String Mark;
    public String DocumentUid;
    public String TerminalId;
}
