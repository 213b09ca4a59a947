/*
 * One payment in a submitPayment request: type, amount, tip, transaction, signature and terminal.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class paymentInfo {
    public int type;
    public double amount;
    public double tipAmount;
    public String transactionId;
    public String signature;
    public String terminalId;
    public String paymentMethodInfo;
}
