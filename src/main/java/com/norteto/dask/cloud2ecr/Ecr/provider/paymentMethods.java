/*
 * One payment method on an invoice, with amount, tip, transaction and authorization codes,
 * signature and terminal.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class paymentMethods {
    public int type;
    public double amount;
    public double tipAmount;
    public String transactionId;
    public String authorizationCode;
    public String signature;
    public String terminalId;
    public String nspCode;
}
