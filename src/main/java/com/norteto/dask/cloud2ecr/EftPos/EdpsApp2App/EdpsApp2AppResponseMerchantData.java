/*
 * Merchant identity in a response; mid and tid become the result's merchant and terminal ids.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppResponseMerchantData {
    public String mid;
    public String tid;
    public String merchantName;
}
