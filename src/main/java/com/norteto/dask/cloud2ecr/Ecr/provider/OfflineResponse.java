/*
 * Reply to an offline-issue request: status, error message and authorization code, unset
 * initially.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class OfflineResponse
{
    public int status;
    public String errorMessage;
    public String authCode;

    public OfflineResponse()
    {
        status = 0;
        errorMessage = null;
        authCode = null;
    }
}
