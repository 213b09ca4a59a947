package com.norteto.dask.cloud2ecr.EftPos;

/**
 * One prepaid card transaction row read from the Hiopos export.
 */
public class HioposPrepaidTransaction {
    public String transactionDate;
    public String cardNumber;
    public String amount;

    public HioposPrepaidTransaction(String transactionDate, String cardNumber, String amount) {
        this.transactionDate = transactionDate;
        this.cardNumber = cardNumber;
        this.amount = amount;
    }
}
