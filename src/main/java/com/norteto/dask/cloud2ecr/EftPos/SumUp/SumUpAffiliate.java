/*
 * Holds the affiliate app id, the key and a per-payment foreign transaction id.
 */
package com.norteto.dask.cloud2ecr.EftPos.SumUp;

public class SumUpAffiliate {

    public String app_id = "com.norteto.dask.cloud2ecr";
    public String key = "YOUR_SUMUP_AFFILIATE_KEY";
    public String foreign_transaction_id;

}
