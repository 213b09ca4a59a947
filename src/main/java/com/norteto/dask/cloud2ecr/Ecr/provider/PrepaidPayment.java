/*
 * One payment entry inside a prepaid-payments reply. It holds amount and tip as doubles, a status
 * code, a timestamp as text, signature data and a void transaction id.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

public class PrepaidPayment {
    public String paymentMark;
    public String transactionId;

    public double amount;
    public double tipAmount;
    public int status;
    public String timestamp;
    public String uid;
    public String signatureClearText;
    public String signature;
    public String terminalId;
    public String voidTransactionId;
}
