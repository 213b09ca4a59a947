/*
 * Mutable holder of one invoice's header values: operator, type, number, totals, cancellation
 * references and print settings. It has no logic, so callers fill and read the public fields
 * directly.
 */
package com.norteto.dask.cloud2ecr.Ecr.RbsModels;

public class InvoiceDetails {
    public String Operator;
    public int InvoiceType;
    public String InvoiceNo;
    public double InvoiceTotal;
    public String PrintLine;
    public String PrintDevice;
    public String Machine;
    public double InvWithholdingTaxTotal;
    public String InvoiceUID;
    public String invoiceSeries;
    public int CancelInvNo;
    public String CancelInvSeries;
    public String CancelInvType;
    public int CancelDevDailyNum;
    public int GasStationLicNum;
    public int GasStationInstalNum;
    public String ReqForToken;
}
