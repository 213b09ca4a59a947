/*
 * Pairs a sale operation name with its data, created by the constructor.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppRequest
{
    public String operation;
    public EpayApp2AppRequestData data;

    public EpayApp2AppRequest () {
        data = new EpayApp2AppRequestData();
    }
}
