package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

/**
 * Body of terminal/{id}/txninit. Amounts are in cents. Timeout stays null (not sent) unless the
 * asynchronous path sets it to 0.
 */
public class WebEcrSaleRequest
{
    public int Amount;
    public int TipAmount;
    public int TxnType;
    public int PreloadExpiration;
    public String CustomerReference;
    public ProviderData ProviderData;
    public boolean PreloadTransaction;
    public Integer Timeout;
}
