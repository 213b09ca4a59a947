package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

/**
 * Provider signing data sent with a WebEcr transaction. Amounts are in cents.
 */
public class ProviderData
{
    public String Uid;
    public String Mark;
    public String Signature;
    public String SignatureTimestamp;
    public int ProviderId;
    public int NetAmount;
    public int VatAmount;
    public int TotalAmount;
}
