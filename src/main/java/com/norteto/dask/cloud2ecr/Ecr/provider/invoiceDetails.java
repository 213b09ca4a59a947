/*
 * One invoice line: classification, VAT, exemption and unit codes, each as a number and as UBL
 * text, plus quantity, values, name, comments and tax info. recType and vatExemption are boxed so
 * they can be null, while the other numbers default to zero.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class invoiceDetails {
    public Integer recType;
    public int lineNumber;
    public String classificationCategory;
    public String classificationType;
    public int invoiceDetailType;
    public String vatCategoryUbl;
    public int vatCategory;
    public String vatExemptionUbl;
    public Integer vatExemption;
    public String measurementUnitUbl;
    public int measurementUnit;
    public double quantity;
    public double netValue;
    public double vatAmount;
    public double vatPercent;
    public double totalValue;
    public String entityName;
    public String lineComments;
    public taxInfo taxInfo;
}
