/*
 * Transaction block of a device reply; Sale and Refund read the result code, amounts and card
 * fields from it.
 */
package com.norteto.dask.cloud2ecr.EftPos.Edps;

public class TransactionData {
    public String bid;
    public String batchNo;
    public String receipt;
    public String input;
    public String signature;
    public String providerId;
    public String rrno;
    public String transactionId;
    public String cardHolder;
    /**
     * Sale and Refund treat "00" or "91" as approved; any other code is mapped to a message.
     */
    public String rc;
    /**
     * Amounts are in cents: a finalAmount of 1250 is divided by 100 to 12.5 before euro
     * formatting.
     */
    public int originalAmount;
    public int tipAmount;
    public int loyaltyAmount;
    public int finalAmount;
    public String cardNo;
    public String trm;
    public String ts;
    public String ota;
    public String authId;
    public LoyaltyData loy;
    public String cardType;
}
