/*
 * Reply listing WebEcrTerminal entries, with count, next and previous beside them.
 */
package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

public class WebEcrTerminalsResult
{
    public int count;
    public String next;
    public String previous;
    public WebEcrTerminal[] results;
}
