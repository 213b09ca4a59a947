package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.util.List;

/**
 * Invoice body carried inside invoiceBase: the parties, the lines, correlated invoices, header,
 * payment methods and summary. The lines are held in an array, while correlated invoices and
 * payment methods are lists.
 */
public class invoice {
    public counterpart counterpart;
    public issuer issuer;
    public invoiceDetails[] invoiceDetails;

    public List<correlatedInvoice> correlatedInvoices;
    public String delayedProcessCode;
    public invoiceHeader invoiceHeader;
    public List<paymentMethods> paymentMethods;
    public invoiceSummary invoiceSummary;
   
}
