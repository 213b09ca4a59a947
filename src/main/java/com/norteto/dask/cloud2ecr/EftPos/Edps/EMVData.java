/*
 * EMV fields that Gson fills from the reply's emv object, matched by field name.
 */
package com.norteto.dask.cloud2ecr.EftPos.Edps;

public class EMVData {
    public String tc;
    public String aid;
    public String app;
}
