/*
 * Pairs the refund operation name with its data, which the constructor creates so it starts
 * non-null.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppRefundRequest {
    public String operation;
    public EpayApp2AppRefundRequestData data;

    public EpayApp2AppRefundRequest () {
        data = new EpayApp2AppRefundRequestData();
    }
}
