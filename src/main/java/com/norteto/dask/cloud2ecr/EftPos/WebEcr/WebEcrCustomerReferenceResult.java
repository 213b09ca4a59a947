package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

/**
 * Reply of transactionintent/?CustomerReference=: the intents found for the reference.
 */
public class WebEcrCustomerReferenceResult
{
    public WebEcrDelayedSaleResponse[] results;
}
