/*
 * Reply to the payment and cancel calls: status, error fields and an optional payment token.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PaymentResponse {
    public String externalSystemId;
    public String uid;
    public String processId;
    public int status;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
    public paymentToken paymentToken;
}
