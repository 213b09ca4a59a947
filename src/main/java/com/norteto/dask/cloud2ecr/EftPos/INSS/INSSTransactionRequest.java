/*
 * Transaction body for process; the client's Gson omits null fields, so unset values such as
 * TipAmount or OrigSequenceNumber are left out.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

public class INSSTransactionRequest {
    public int TransType;
    public String type = "sync";
    public String status;

    public String TID;
    public String SessionID;
    public String OrigSequenceNumber;

    public String Amount;
    public String TipAmount;

    public boolean isNeedPrint;

    public String Signature;
    public String ProviderID;
    public String SignatureInput;
}
