/*
 * Plain holder for six footer text lines and a print line, with no logic.
 */
package com.norteto.dask.cloud2ecr.Ecr.RbsModels;

public class InvoiceFooter {
    public String Line1;
    public String Line2;
    public String Line3;
    public String Line4;
    public String Line5;
    public String Line6;
    public String PrintLine;
}
