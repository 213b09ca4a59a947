/*
 * Delivery-note header with loading and delivery addresses and two shipping branch numbers, all
 * unset initially.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class OtherDeliveryNoteHeader
{
    public address loadingAddress;
    public address deliveryAddress;
    public int startShippingBranch;
    public int completeShippingBranch;

    public OtherDeliveryNoteHeader()
    {
        loadingAddress = null;
        deliveryAddress = null;
        startShippingBranch = 0;
        completeShippingBranch = 0;
    }
}
