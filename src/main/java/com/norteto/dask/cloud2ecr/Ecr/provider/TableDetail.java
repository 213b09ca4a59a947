/*
 * One document on a table: type, code, mark, transaction amount and total amount.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class TableDetail {
    public String invoiceType;
    public String invoiceCode;
    public long mark;
    public double transactionAmount;
    public double totalAmount;
    public String externalSystemId;
}
