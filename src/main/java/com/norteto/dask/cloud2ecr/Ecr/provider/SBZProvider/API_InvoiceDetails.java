/*
 * Bundles issuer, counterpart and additional settings into one invoice record.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

public class API_InvoiceDetails {

    public API_Issuer API_Issuer;
    public API_Counterpart API_Counterpart;
    public API_Additionals API_Additionals;

}
