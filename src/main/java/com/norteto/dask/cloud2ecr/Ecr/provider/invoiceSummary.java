/*
 * Invoice totals, holding only the overall total value.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class invoiceSummary {
    public double totalValue;
}
