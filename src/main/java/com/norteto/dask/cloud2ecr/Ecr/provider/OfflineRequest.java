/*
 * Body for an offline-issue request. The details object is created eagerly, so callers can set its
 * fields directly.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class OfflineRequest
{
    public String externalSystemId;
    public int reasonType;
    public details details;

    public OfflineRequest()
    {
        details = new details();
        externalSystemId = null;
        reasonType = 0;
    }
}
