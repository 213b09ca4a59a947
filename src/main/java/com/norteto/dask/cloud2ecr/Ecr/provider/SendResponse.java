/*
 * Reply to send and get: status, error details with severity, and the signing data that TedUtil
 * inspects.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class SendResponse {
    public String externalSystemId;
    public String processId;
    public int status;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
    public int errorSeverity;
    public signing signing;
}
