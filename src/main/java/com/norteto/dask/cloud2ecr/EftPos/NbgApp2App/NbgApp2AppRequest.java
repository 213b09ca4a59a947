/*
 * Transaction request fields. The device code reads CurrencyCode (default 978), TxnType (0 for
 * sale, 1 for refund) and, in Refund, TipAmount when it builds the URI.
 */
package com.norteto.dask.cloud2ecr.EftPos.NbgApp2App;

public class NbgApp2AppRequest {

    public String appId;
    public int TipAmount;
    public int Amount;
    public int TxnType;
    public int CurrencyCode = 978;
    public NbgApp2AppProviderData ProviderData;
    public String uid;
    public boolean PreloadTransaction = false;
    public int PreloadExpiration;
    public String InitialTransaction;

}
