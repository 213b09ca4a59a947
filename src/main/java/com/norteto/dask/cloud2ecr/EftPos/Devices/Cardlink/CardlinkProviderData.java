/*
 * Carries the provider fields (ids, mark, signature, timestamp and integer amounts) that
 * CardlinkSaleRequest reads into its pipe-delimited sale message.
 */
package com.norteto.dask.cloud2ecr.EftPos.Devices.Cardlink;

public class CardlinkProviderData {
    public String Uid;
    public String Mark;
    public String ProviderId;
    public String SignatureTimestamp;
    public int PayableAmount;
    public int VatAmount;
    public int TotalAmount;
    public int NetAmount;
    public String Signature;
}
