/*
 * Groups an array of transaction records with a count and next and previous strings.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public class WebEcrTransactions {
    public int count;
    public String next;
    public String previous;
    public WebEcrTransaction[] results;
}
