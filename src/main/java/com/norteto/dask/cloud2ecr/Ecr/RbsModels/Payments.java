/*
 * Plain holder for one payment: amount, type, card-terminal details and print line, with no logic.
 */
package com.norteto.dask.cloud2ecr.Ecr.RbsModels;

public class Payments {
    public String Description;
    public double Value;
    public int Type;
    public String EftposDescr;
    public String EftposTransType;
    public String EftposTID;
    public String PrintLine;
}
