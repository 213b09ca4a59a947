/*
 * Response body. The parser copies transactionId into three result fields and reads the
 * transaction, merchant and card parts, but ignores applicationData and createdTime.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

public class EdpsApp2AppResponseData {
    public String transactionId;
    public EdpsApp2AppResponseTransactionData transactionData;

    public EdpsApp2AppResponseMerchantData merchantData;
    public EdpsApp2AppResponseApplicationData applicationData;
    public long createdTime;
    public EdpsApp2AppResponseCardData cardData;
}
