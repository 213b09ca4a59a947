/*
 * Request body for one sale. Gson turns the field names into JSON keys, and lines and totals start
 * non-null so StiqParser can fill them directly.
 */
package com.norteto.dask.cloud2ecr.Stiq;

import java.util.ArrayList;
import java.util.List;

public class StiqTransaction
{
  public String transaction_id;
  public String employee_id;
  public String shop_id;
  public String transaction_date;
  public String documentType = "sale";
  public List<StiqTransactionLine> lines = new ArrayList<>();
  public StiqTransactionTotals totals = new StiqTransactionTotals();
}
