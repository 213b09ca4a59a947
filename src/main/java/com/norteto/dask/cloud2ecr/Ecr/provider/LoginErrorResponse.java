/*
 * Error body from a failed login: type, title, HTTP status and trace id, all unset initially.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class LoginErrorResponse
{
    public String type;
    public String title;
    public int status;
    public String traceId;

    public LoginErrorResponse()
    {
        type = null;
        title = null;
        status = 0;
        traceId = null;
    }
}
