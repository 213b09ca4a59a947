/*
 * Summary of one invoice: counterpart tax number, type, series, number, date-time as text, net,
 * VAT and total values, and branch code.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class details {
    public String counterPartTin;
    public String invoiceType;
    public String invoiceSeries;
    public String invoiceNumber;
    public String invoiceDateTime;
    public double totalNetValue;
    public double totalVatValue;
    public double totalValue;
    public String companyBranchCode;
}
