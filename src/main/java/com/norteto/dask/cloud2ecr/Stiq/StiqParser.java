/*
 * Maps one ICG Document into a StiqTransaction for StiqService to serialize. Header fields give
 * the id, date, employee and shop, and each document line becomes a StiqTransactionLine. Line tax
 * and total base are derived by subtraction and rounded to two decimals.
 */
package com.norteto.dask.cloud2ecr.Stiq;

import android.text.format.DateFormat;

import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;

public class StiqParser
{
  public static StiqTransaction parseTransaction(Document document)
  {
    StiqTransaction stiqTransaction = new StiqTransaction();

    // Joins serie and number with a hyphen: serie A and number 12 give A-12.
    stiqTransaction.transaction_id = document.getHeader().serie+"-"+document.getHeader().number;
    stiqTransaction.transaction_date = DateFormat.format("yyyy-MM-dd", document.getHeader().date).toString();
    // The date is yyyy-MM-dd from the header date, then a space and the header time text as given.
    stiqTransaction.transaction_date += " "+document.getHeader().timeString;
    stiqTransaction.documentType = "sale";
    stiqTransaction.employee_id = document.getHeader().getSeller().name;
    stiqTransaction.shop_id = document.getHeader().getShop().name;
    for (DocumentLine line : document.getLines())
    {
      StiqTransactionLine stiqTransactionLine = new StiqTransactionLine();
      stiqTransactionLine.product_description = line.name;
      stiqTransactionLine.quantity = line.units;
      stiqTransactionLine.base_amount = line.baseAmount.doubleValue();
      stiqTransactionLine.net_amount = line.netAmount.doubleValue();
      stiqTransactionLine.tax_amount = stiqTransactionLine.net_amount-stiqTransactionLine.base_amount;
      // Rounds to cents. For example, 12.40 minus 10.00 may come out as 2.4000000000000004 in
      // double, and rounding brings it back to 2.4.
      stiqTransactionLine.tax_amount = Math.round(stiqTransactionLine.tax_amount*100.0)/100.0;
      stiqTransactionLine.discount_amount = line.discountAmount.doubleValue();
      stiqTransactionLine.product_reference = line.productReference;
      stiqTransaction.lines.add(stiqTransactionLine);
    }
    stiqTransaction.totals.tax_amount = document.getHeader().taxesAmount.doubleValue();
    stiqTransaction.totals.net_amount = document.getHeader().netAmount.doubleValue();
    // Without a header discount, totals.discount_amount keeps its default of 0.0.
    if(document.getHeader().getDiscount() != null)
    {
      stiqTransaction.totals.discount_amount = document.getHeader().getDiscount().amount.doubleValue();
    }
    stiqTransaction.totals.base_amount = stiqTransaction.totals.net_amount-stiqTransaction.totals.tax_amount;
    stiqTransaction.totals.base_amount = Math.round(stiqTransaction.totals.base_amount*100.0)/100.0;

    return stiqTransaction;
  }


}
