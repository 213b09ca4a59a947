/*
 * Links to another invoice by external id; mark is boxed, so it can be null.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class correlatedInvoice {
    public String externalSystemId;
    public Long mark;
}
