/*
 * Reply to submitPayment: the resulting payment mark, process id, status and error fields.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class SubmitPaymentResponse {
    public String externalSystemId;
    public String paymentMark;
    public String processId;
    public int status;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
}
