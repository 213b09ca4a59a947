/*
 * Outer SoftPOS envelope: payload carries serialized request JSON; signature defaults empty.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppSaleRequest
{
    public String payload;
    public String signature = "";
}
