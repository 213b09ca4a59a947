/*
 * Account balance record: total, balance, description, detail and end date as text, with numbers
 * starting at zero.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class ParochosBalance
{
    public int total;
    public String description;
    public int balance;
    public String detail;
    public String endDate;

    public ParochosBalance()
    {
        total = 0;
        description = null;
        balance = 0;
        detail = null;
        endDate = null;
    }
}
