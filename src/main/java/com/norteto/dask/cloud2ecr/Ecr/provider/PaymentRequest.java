/*
 * Payload for the payment request call. It pairs a terminal and a payment amount with the invoice
 * being paid: its mark, totals, series, number, type, issuer, branch and issue date.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PaymentRequest {
    public String terminalId;
    public String externalSystemId;
    public double paymentAmount;
    public long mark;
    public String nspCode;
    public double netValue;
    public double vatAmount;
    public double totalValue;
    public String invoiceSeries;
    public String invoiceAA;
    public String invoiceType;
    public String issuerVatNumber;
    public String companyBranch;
    public String invoiceIssueDate;
}
