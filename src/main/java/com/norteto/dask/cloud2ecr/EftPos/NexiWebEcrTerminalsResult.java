/*
 * Paged terminal listing holding a total count, next and previous markers, and the entries.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public class NexiWebEcrTerminalsResult
{
    public int count;
    public String next;
    public String previous;
    public NexiWebEcrTerminal[] results;
}
