/*
 * Document totals; StiqParser derives base_amount as net minus tax, rounded to cents.
 */
package com.norteto.dask.cloud2ecr.Stiq;

public class StiqTransactionTotals
{
  public double net_amount;
  public double base_amount;
  public double tax_amount;
  public double discount_amount;
}
