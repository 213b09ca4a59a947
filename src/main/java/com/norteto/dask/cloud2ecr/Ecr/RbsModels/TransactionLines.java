/*
 * Plain holder for one sold item line: quantity, amounts, VAT, categories, fuel code and print
 * line. It has no logic. Numeric fields start at zero and strings at null until a caller assigns
 * them.
 */
package com.norteto.dask.cloud2ecr.Ecr.RbsModels;

public class TransactionLines {
    public String LineNo;
    public String Code;
    public String Description;
    public String DMType;
    public double SaleQty;
    public int MeasurementUnit;
    public double ItemAmount;
    public double DMValue;
    public double GrossAmount;
    public double NetAmount;
    public double VatAmount;
    public String VatRate;
    public double DMPercentage;
    public double VatExCategory;
    public String FeeCategory;
    public int ClassCategory;
    public String FuelCode;
    public String PrintLine;
}
