/*
 * One sale line in the request JSON; StiqParser fills every field and derives tax_amount as net
 * minus base.
 */
package com.norteto.dask.cloud2ecr.Stiq;

public class StiqTransactionLine
{
  public String product_description;
  public String product_reference;
  public double net_amount;
  public double base_amount;
  public double tax_amount;
  public double discount_amount;
  public double quantity;
}
