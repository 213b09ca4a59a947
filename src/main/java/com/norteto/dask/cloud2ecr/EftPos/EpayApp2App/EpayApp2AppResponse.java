/*
 * Holds a single result string from a SoftPOS reply.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

public class EpayApp2AppResponse {

    public String result;

}
