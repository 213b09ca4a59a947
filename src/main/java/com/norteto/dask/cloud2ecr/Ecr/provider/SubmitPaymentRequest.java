/*
 * Submits payments for an invoice identified by its external id and mark.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.ArrayList;

public class SubmitPaymentRequest {
    public String externalSystemId;
    public long mark;
    public ArrayList<paymentInfo> paymentInfo;
    
}
