/*
 * One terminal entry; getTerminals uses only tid.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

public class INSSTerminal {
    public String mid;
    public String tid;
    public String bank;
}
