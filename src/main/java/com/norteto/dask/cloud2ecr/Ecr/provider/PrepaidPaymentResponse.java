/*
 * Reply to getPrepaidTransactions: the mark, status and error fields, plus the list of payments
 * found.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

public class PrepaidPaymentResponse {
    public String externalSystemId;
    public String mark;
    public int status;
    public String errorCode;
    public String errorMessage;
    public String errorCategory;
    public List<PrepaidPayment> payments;
}
