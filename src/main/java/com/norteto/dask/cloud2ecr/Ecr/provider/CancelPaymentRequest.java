/*
 * Request body carrying a signature and an external system id, both null until set.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class CancelPaymentRequest
{
    public String signature;
    public String externalSystemId;

    public CancelPaymentRequest()
    {
        signature = null;
        externalSystemId = null;
    }
}
