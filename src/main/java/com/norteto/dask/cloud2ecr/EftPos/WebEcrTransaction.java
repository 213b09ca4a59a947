/*
 * Holds one transaction record as plain public fields with no behaviour: amounts, codes, result
 * and status as ints, and ids, references, terminal and timestamp as strings.
 */
package com.norteto.dask.cloud2ecr.EftPos;

public class WebEcrTransaction {
    public String id;
    public String TransactionId;
    public String Transaction;
    public int Amount;
    public int TipAmount;
    public int CurrencyCode;
    public int TxnType;
    public int Instalments;
    public String CustomerReference;
    public String CustomerPhone;
    public String CustomerEmail;
    public String InitialTransaction;
    public String Terminal;
    public int Result;
    public int Status;
    public String Timestamp;
}
