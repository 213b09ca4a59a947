/*
 * Wrapper that holds one invoice; SendRequest.source points to it.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class invoiceBase {
    public invoice invoice;
}
